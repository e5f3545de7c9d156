/*
 * Sale figures for one material counted from the since timestamp. The empty form has zero sales,
 * and hasSales reports that as false.
 */
package io.meltevel.donutauction.model;

public record MarketStats(String material, long sales, double averageUnit,
                          double lowestUnit, double highestUnit, double lastUnit,
                          long since) {

    public static MarketStats empty(String material, long since) {
        return new MarketStats(material, 0, 0D, 0D, 0D, 0D, since);
    }

    public boolean hasSales() {
        return sales > 0;
    }
}
