package io.meltevel.donutauction.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.Supplier;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public final class FeeCalculator {

    private final Supplier<FileConfiguration> config;

    public FeeCalculator(Supplier<FileConfiguration> config) {
        this.config = config;
    }

    /**
     * Whether the house takes a cut of sold items.
     */
    public boolean taxEnabled() {
        return config.get().getBoolean("economy.sales-tax.enabled", false);
    }

    /**
     * The rate applicable to one seller, counting any tier it qualifies for. The lowest rate among
     * the permission tiers the seller holds wins.
     */
    public double taxRate(Player seller) {
        FileConfiguration cfg = config.get();
        // With tax disabled the rate is zero, whatever tiers the seller holds.
        if (!taxEnabled()) {
            return 0D;
        }

        // The config holds a whole-number percent, so 12.5 becomes 0.125.
        double rate = clampPercent(cfg.getDouble("economy.sales-tax.percent", 0D));
        ConfigurationSection tiers = cfg.getConfigurationSection("economy.sales-tax.permissions");
        if (seller == null || tiers == null) {
            return rate;
        }

        // Keys are read deeply, so a dotted permission such as a.b.c becomes a nested path. Only
        // leaf values are tiers.
        for (String permission : tiers.getKeys(true)) {
            if (tiers.isConfigurationSection(permission)) {
                continue;
            }
            if (seller.hasPermission(permission)) {
                // A tier can only lower the rate. A tier without a number defaults to the current
                // rate and changes nothing.
                rate = Math.min(rate, clampPercent(tiers.getDouble(permission, rate * 100D)));
            }
        }
        return rate;
    }

    /** The configured base rate, ignoring permission tiers. */
    public double defaultTaxRate() {
        return taxEnabled() ? clampPercent(config.get().getDouble("economy.sales-tax.percent", 0D)) : 0D;
    }

    /** Money the house keeps from a sale of {@code price}, at the listing's recorded rate. */
    public double tax(double price, double storedRate) {
        if (!taxEnabled()) {
            return 0D;
        }
        // A negative stored rate falls back to the configured default rate.
        double rate = storedRate < 0D ? defaultTaxRate() : Math.min(1D, storedRate);
        // For example, 19.99 at 0.075 gives 1.49925, which rounds to 1.50.
        return money(price * rate);
    }

    /** Where tax is deposited, trimmed; blank when not configured. */
    public String taxAccount() {
        String account = config.get().getString("economy.sales-tax.deposit-to", "");
        return account == null ? "" : account.trim();
    }

    /** The charge for listing an item, or zero when listing is free. */
    public double listingFee(Player seller, double price) {
        FileConfiguration cfg = config.get();
        if (!cfg.getBoolean("economy.listing-fee.enabled", false)) {
            return 0D;
        }

        String exempt = cfg.getString("economy.listing-fee.exempt-permission", "donutauction.fee.exempt");
        if (seller != null && exempt != null && !exempt.isBlank() && seller.hasPermission(exempt)) {
            return 0D;
        }

        double flat = Math.max(0D, cfg.getDouble("economy.listing-fee.flat", 0D));
        double percent = clampPercent(cfg.getDouble("economy.listing-fee.percent", 0D));
        double max = cfg.getDouble("economy.listing-fee.max", 0D);
        // For example, a flat fee of 5 plus 2% of 250 gives 10.00.
        double fee = money(flat + (price * percent));
        // A max of zero or below means the fee is not capped.
        return max > 0D ? Math.min(fee, max) : fee;
    }

    /** Whether cancelling a listing returns the listing fee. */
    public boolean refundFeeOnCancel() {
        return config.get().getBoolean("economy.listing-fee.refund-on-cancel", false);
    }

    /** Percentages are written as whole numbers (10 for 10%), clamped to 0-100 and returned as a fraction. */
    static double clampPercent(double percent) {
        if (!Double.isFinite(percent)) {
            return 0D;
        }
        // For example, 150 becomes 1.0, -5 becomes 0.0 and 12.5 becomes 0.125.
        return Math.max(0D, Math.min(100D, percent)) / 100D;
    }

    /** Rounds to two decimals, half up; non-finite or non-positive amounts become zero. */
    static double money(double amount) {
        if (!Double.isFinite(amount) || amount <= 0D) {
            return 0D;
        }
        // valueOf uses the double's shortest decimal form, so 2.675 rounds to 2.68 rather than
        // 2.67.
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
