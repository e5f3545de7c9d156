package io.meltevel.donutauction.model;

/**
 * An account's accumulated auction activity.
 */
public record PlayerStats(long sold, double earned, long bought, double spent) {

    /**
     * A shared zero value, which MarketService returns while nothing is loaded.
     */
    public static final PlayerStats EMPTY = new PlayerStats(0, 0D, 0, 0D);
}
