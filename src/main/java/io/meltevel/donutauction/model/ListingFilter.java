package io.meltevel.donutauction.model;

/** Listing filters offered by the auction house. */
public enum ListingFilter {
    ALL,
    BUY_NOW,
    AUCTIONS;

    public boolean matches(AuctionListing listing) {
        return switch (this) {
            case ALL -> true;
            case BUY_NOW -> !listing.isBid();
            case AUCTIONS -> listing.isBid();
        };
    }

    /** Next filter in declaration order, wrapping around after the last. */
    public ListingFilter next() {
        ListingFilter[] values = values();
        // Cycles ALL, BUY_NOW, AUCTIONS, then back to ALL, so reordering the constants changes the
        // cycle.
        return values[(ordinal() + 1) % values.length];
    }
}
