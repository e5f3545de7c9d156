package io.meltevel.donutauction.model;

/** Which side of a player's transaction history a view shows. */
public enum HistoryView {
    /**
     * One constant per side; there is no combined view.
     */
    BOUGHT,
    SOLD
}
