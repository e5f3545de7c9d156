/*
 * Enforces configurable listing rules. checkSeller refuses by world, game mode and per-player
 * cooldown. checkItem refuses empty hands and blacklisted items by material, name, lore, custom
 * model data or persistent data keys. minPrice and maxPrice give price bounds scaled by stack
 * size. Configuration is re-read from the supplier on every call, so a reload applies to the next
 * check. The cooldown map is the only state: checkSeller reads it, recordListing must follow a
 * successful listing, and forget clears an entry. Separate permissions bypass the seller checks,
 * the cooldown and the blacklist, but not the price bounds.
 */
package io.meltevel.donutauction.service;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Decides whether a player may list an item, and at what price.
 */
public final class ItemRules {

    /**
     * A refusal to list, with a message key, the fallback text and placeholder name/value pairs.
     */
    public record Refusal(String messageKey, String fallback, String... placeholders) {
    }

    /**
     * Shared serializer that strips formatting from names and lore before substring matching.
     */
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final Supplier<FileConfiguration> config;
    /**
     * Time of each seller's last recorded listing, in epoch milliseconds, held only in memory.
     */
    private final Map<UUID, Long> lastListing = new ConcurrentHashMap<>();

    public ItemRules(Supplier<FileConfiguration> config) {
        this.config = config;
    }

    /**
     * Checks the seller's world, game mode and listing cooldown.
     *
     * <p>The cooldown is not recorded here; {@link #recordListing} does that.
     */
    public Optional<Refusal> checkSeller(Player seller) {
        FileConfiguration cfg = config.get();
        // This one permission skips the world, game mode and cooldown checks together.
        if (seller.hasPermission("donutauction.restrictions.bypass")) {
            return Optional.empty();
        }

        List<String> worlds = cfg.getStringList("restrictions.disabled-worlds");
        // World names match case-insensitively; the null check keeps getWorld from being
        // dereferenced when a seller has no world.
        if (seller.getWorld() != null && worlds.stream().anyMatch(world -> world.equalsIgnoreCase(seller.getWorld().getName()))) {
            return Optional.of(new Refusal("restrictions.world", "&cThe auction house cannot be used in this world."));
        }

        GameMode mode = seller.getGameMode();
        if (mode != null && cfg.getStringList("restrictions.blocked-gamemodes").stream()
                .anyMatch(name -> name.equalsIgnoreCase(mode.name()))) {
            return Optional.of(new Refusal("restrictions.gamemode", "&cYou cannot list items in %gamemode% mode.", "gamemode", mode.name().toLowerCase(Locale.ROOT)));
        }

        // Negative configured seconds count as zero, and zero disables the cooldown entirely.
        long cooldown = Math.max(0L, cfg.getLong("auction.cooldown-seconds", 0L)) * 1000L;
        Long last = lastListing.get(seller.getUniqueId());
        // A seller with no recorded listing has no cooldown, and the cooldown bypass permission
        // only matters once a cooldown applies.
        if (cooldown > 0L && last != null && !seller.hasPermission("donutauction.cooldown.bypass")) {
            long left = last + cooldown - System.currentTimeMillis();
            if (left > 0L) {
                // The remaining time is rounded up to whole seconds: 1500 ms left gives (1500 +
                // 999) / 1000 = 2, and 1 ms gives 1, so the message never shows 0.
                return Optional.of(new Refusal("restrictions.cooldown", "&cWait %seconds%s before listing again.", "seconds", String.valueOf((left + 999L) / 1000L)));
            }
        }

        return Optional.empty();
    }

    /** Starts the cooldown. Call only once a listing has actually been created. */
    public void recordListing(UUID seller) {
        lastListing.put(seller, System.currentTimeMillis());
    }

    /** Clears a player's cooldown. Cooldowns are held in memory only. */
    public void forget(UUID seller) {
        lastListing.remove(seller);
    }

    /** Judges the item itself against the blacklist. */
    public Optional<Refusal> checkItem(Player seller, ItemStack item) {
        // The empty-hand check runs before the blacklist bypass, so even a bypassing seller must
        // hold a real item.
        if (item == null || item.getType().isAir()) {
            return Optional.of(new Refusal("service.hold-item", "&cHold the item you want to list."));
        }
        // A null seller gets no bypass and goes through the full blacklist.
        if (seller != null && seller.hasPermission("donutauction.blacklist.bypass")) {
            return Optional.empty();
        }

        FileConfiguration cfg = config.get();
        String material = item.getType().name();
        if (cfg.getStringList("blacklist.materials").stream().anyMatch(name -> name.equalsIgnoreCase(material))) {
            return Optional.of(blocked());
        }

        ItemMeta meta;
        // If reading the meta throws, the item passes every remaining check rather than being
        // refused.
        try {
            meta = item.hasItemMeta() ? item.getItemMeta() : null;
        } catch (RuntimeException | LinkageError unreadable) {
            return Optional.empty();
        }
        if (meta == null) {
            return Optional.empty();
        }

        // Names and lore are compared as lower-cased plain text against each non-blank configured
        // fragment.
        if (meta.hasDisplayName() && contains(PLAIN.serialize(meta.displayName()), cfg.getStringList("blacklist.name-contains"))) {
            return Optional.of(blocked());
        }

        List<Component> lore = meta.hasLore() ? meta.lore() : null;
        if (lore != null && !lore.isEmpty()) {
            List<String> needles = cfg.getStringList("blacklist.lore-contains");
            for (Component line : lore) {
                if (contains(PLAIN.serialize(line), needles)) {
                    return Optional.of(blocked());
                }
            }
        }

        List<Integer> models = cfg.getIntegerList("blacklist.custom-model-data");
        try {
            // A thrown error or missing class here skips only the custom model data check; the
            // persistent data key check still runs.
            if (!models.isEmpty() && meta.hasCustomModelData() && models.contains(meta.getCustomModelData())) {
                return Optional.of(blocked());
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Custom model data unavailable; skip this check.
        }

        for (String key : cfg.getStringList("blacklist.pdc-keys")) {
            // Keys are lower-cased before parsing, and a key that fails to parse yields null and
            // is skipped.
            NamespacedKey namespaced = NamespacedKey.fromString(key.toLowerCase(Locale.ROOT));
            if (namespaced != null && meta.getPersistentDataContainer().getKeys().contains(namespaced)) {
                return Optional.of(blocked());
            }
        }

        return Optional.empty();
    }

    /** The price floor for an item, scaled by stack size. */
    public double minPrice(ItemStack item) {
        // Without a global setting the floor is 10; a per-material value overrides it.
        double global = config.get().getDouble("auction.min-price", 10D);
        return limit(item, "min", global);
    }

    /** The price ceiling for an item, scaled by stack size. */
    public double maxPrice(ItemStack item) {
        // Without a global setting the ceiling is one billion; a per-material value overrides it.
        double global = config.get().getDouble("auction.max-price", 1_000_000_000D);
        return limit(item, "max", global);
    }

    private double limit(ItemStack item, String bound, double global) {
        if (item == null) {
            return global;
        }

        String base = "auction.price-limits." + item.getType().name();
        FileConfiguration cfg = config.get();
        // The per-material section is looked up first under the exact enum name, then lower-cased.
        // If neither exists, or the section lacks this bound, the unscaled global value is
        // returned.
        if (!cfg.isConfigurationSection(base)) {
            base = "auction.price-limits." + item.getType().name().toLowerCase(Locale.ROOT);
            if (!cfg.isConfigurationSection(base)) {
                return global;
            }
        }

        if (!cfg.contains(base + "." + bound)) {
            return global;
        }
        double value = cfg.getDouble(base + "." + bound, global);
        // The per-material value is per item and multiplied by the stack amount, at least 1: a min
        // of 5 on a stack of 16 gives 80. A non-finite value falls back to the global, which is
        // not scaled.
        return Double.isFinite(value) ? value * Math.max(1, item.getAmount()) : global;
    }

    /**
     * Every blacklist rule produces the same refusal, so the message does not say which rule
     * matched.
     */
    private static Refusal blocked() {
        return new Refusal("restrictions.blacklisted", "&cThat item cannot be sold on the auction house.");
    }

    private static boolean contains(String text, List<String> needles) {
        // Null text or an empty fragment list never matches.
        if (text == null || needles.isEmpty()) {
            return false;
        }

        String lower = text.toLowerCase(Locale.ROOT);
        for (String needle : needles) {
            // Skipping null and blank fragments keeps an empty entry from matching every text.
            if (needle == null || needle.isBlank()) {
                continue;
            }
            if (lower.contains(needle.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }
}
