package io.meltevel.donutauction.model;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * An item from listing until it reaches its last owner. An auction's price is its highest bid (or the
 * starting price) and buyer the highest bidder. taxRate is fixed at listing; tax is what the sale paid.
 */
public record AuctionListing(UUID auctionId, UUID seller, String sellerName, ItemStack item, double price,
                             ListingType type, long createdAt, long expiresAt, double taxRate, double fee,
                             UUID buyer, String buyerName, double tax, Status status, long endedAt,
                             boolean claimed) {

    public enum Status {
        ACTIVE,
        SOLD,
        EXPIRED,
        CANCELLED,
        REMOVED
    }

    public boolean isBid() {
        return type == ListingType.BID;
    }

    public double unitPrice() {
        return price / Math.max(1, item.getAmount());
    }

    public boolean isActive(long now) {
        return status == Status.ACTIVE && expiresAt > now;
    }

    /** Off the market unsold, with its item not yet back with the seller. */
    public boolean isReclaimable() {
        return status != Status.ACTIVE && status != Status.SOLD && !claimed;
    }

    public AuctionListing withBid(UUID bidder, String bidderName, double amount) {
        return new AuctionListing(auctionId, seller, sellerName, item, amount, type, createdAt, expiresAt, taxRate,
                fee, bidder, bidderName, tax, status, endedAt, claimed);
    }

    /** Claimed here means the buyer already holds the item. */
    public AuctionListing sold(UUID buyer, SaleDetails details) {
        return new AuctionListing(auctionId, seller, sellerName, item, price, type, createdAt, expiresAt, taxRate,
                fee, buyer, details.buyerName(), details.tax(), Status.SOLD, System.currentTimeMillis(),
                details.buyerClaimed());
    }

    /** A new status is stamped with the time; claimed says the item reached its last owner. */
    public AuctionListing with(Status next, boolean taken) {
        return new AuctionListing(auctionId, seller, sellerName, item, price, type, createdAt, expiresAt, taxRate,
                fee, buyer, buyerName, tax, next, next == status ? endedAt : System.currentTimeMillis(), taken);
    }
}
