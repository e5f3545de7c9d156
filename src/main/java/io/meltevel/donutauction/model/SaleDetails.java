package io.meltevel.donutauction.model;

/**
 * Extra facts captured when a listing leaves the market.
 */
public record SaleDetails(double tax, boolean buyerClaimed, String buyerName) {

    /** A tax-free sale whose item the buyer has already received. */
    public static final SaleDetails DELIVERED = new SaleDetails(0D, true, null);
}
