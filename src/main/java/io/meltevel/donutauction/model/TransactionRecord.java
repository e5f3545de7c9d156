/*
 * One completed sale as seen from one side. It holds the item data, price, sale time, the other
 * party, the tax and the listing type, and a missing type becomes BIN.
 */
package io.meltevel.donutauction.model;

import java.util.UUID;

public record TransactionRecord(UUID auctionId,
                                String itemData,
                                double price,
                                long soldTime,
                                UUID counterparty,
                                String counterpartyName,
                                double tax,
                                ListingType type) {

    /**
     * A null type is replaced by BIN, so type() never returns null from either constructor.
     */
    public TransactionRecord {
        if (type == null) {
            type = ListingType.BIN;
        }
    }

    /**
     * A tax-free buy-now sale without a recorded counterparty name.
     */
    public TransactionRecord(UUID auctionId, String itemData, double price, long soldTime, UUID counterparty) {
        this(auctionId, itemData, price, soldTime, counterparty, null, 0D, ListingType.BIN);
    }
}
