package io.meltevel.donutauction.model;

public enum ListingType {
    BIN,
    BID;

    /**
     * Parses the stored listing type. Unknown values fall back to {@link #BIN}.
     */
    public static ListingType parse(String value) {
        // Null, blank or unrecognised values all parse as BIN, and matching ignores case.
        return BID.name().equalsIgnoreCase(value) ? BID : BIN;
    }
}
