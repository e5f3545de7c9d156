package io.meltevel.donutauction.service;

import io.meltevel.donutauction.model.AuctionListing;
import io.meltevel.donutauction.model.MarketStats;
import io.meltevel.donutauction.model.PlayerStats;
import io.meltevel.donutauction.storage.AuctionRepository;

import java.util.Map;
import java.util.OptionalDouble;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

public final class MarketService {

    /**
     * Material stats last five minutes; player stats last one minute.
     */
    private static final long MARKET_TTL = 5L * 60L * 1000L;
    private static final long PLAYER_TTL = 60L * 1000L;

    private final AuctionRepository repository;
    private final AuctionManager auctionManager;
    private final Supplier<FileConfiguration> config;
    private final Logger logger;

    /**
     * value is null until a load succeeds; refreshing holds the load in flight, or null.
     */
    private record Cached<T>(T value, long loadedAt, CompletableFuture<T> refreshing) {
    }

    private final Map<String, Cached<MarketStats>> market = new ConcurrentHashMap<>();
    private final Map<UUID, Cached<PlayerStats>> players = new ConcurrentHashMap<>();

    public MarketService(AuctionRepository repository, AuctionManager auctionManager,
                         Supplier<FileConfiguration> config, Logger logger) {
        this.repository = repository;
        this.auctionManager = auctionManager;
        this.config = config;
        this.logger = logger;
    }

    public boolean enabled() {
        return config.get().getBoolean("market.insight", true);
    }

    /** The configured price history window, in milliseconds. */
    public long windowMillis() {
        // At least one day: zero or a negative setting gives 86,400,000 ms.
        return Math.max(1L, config.get().getLong("market.window-days", 7L)) * 86_400_000L;
    }

    /**
     * Aggregate sale history for a material over the configured window. Cached briefly; a load
     * already in flight is shared, and a failed load is not cached, so the next access retries.
     */
    public CompletableFuture<MarketStats> stats(String material) {
        Cached<MarketStats> cached = market.get(material);
        long now = System.currentTimeMillis();
        if (cached != null && cached.value() != null && now - cached.loadedAt() < MARKET_TTL) {
            return CompletableFuture.completedFuture(cached.value());
        }

        if (cached != null && cached.refreshing() != null && !cached.refreshing().isDone()) {
            return cached.refreshing();
        }

        CompletableFuture<MarketStats> load = repository.marketStats(material, now - windowMillis());
        // The old value and timestamp are kept while loading, so cachedStats can still serve stale
        // figures.
        Cached<MarketStats> loading = new Cached<>(cached == null ? null : cached.value(),
                cached == null ? 0L : cached.loadedAt(), load);
        market.put(material, loading);

        return load.whenComplete((stats, failure) -> {
            if (failure != null) {
                logger.fine("Market stats unavailable for " + material + ": " + failure.getMessage());
                // Removing the entry also drops the stale value, so cachedStats shows empty stats
                // until a load succeeds. An entry that invalidate or a newer load replaced is kept.
                market.remove(material, loading);
            } else {
                market.replace(material, loading, new Cached<>(stats, System.currentTimeMillis(), null));
            }
        });
    }

    /**
     * Returns cached stats synchronously, kicking off an async refresh when stale or missing.
     */
    public MarketStats cachedStats(String material) {
        Cached<MarketStats> cached = market.get(material);
        if (cached == null || System.currentTimeMillis() - cached.loadedAt() >= MARKET_TTL) {
            // An entry with a load in flight still counts as stale here. stats() then shares that
            // load instead of starting another.
            stats(material);
        }
        // This returns the value seen before the refresh started and never waits for it.
        return cached != null && cached.value() != null ? cached.value() : MarketStats.empty(material, 0L);
    }

    /** Drops a material's cached stats, so the next view reloads them. */
    public void invalidate(String material) {
        market.remove(material);
    }

    /** The lowest unit price among active buy-now listings of a material, or empty when none is listed. */
    public OptionalDouble lowestActiveUnitPrice(String material) {
        long now = System.currentTimeMillis();
        // Comparison uses the exact enum name, so the material must be in Material.name() form.
        return auctionManager.activeListings(now).stream()
                .filter(listing -> !listing.isBid())
                .filter(listing -> listing.item().getType().name().equals(material))
                .mapToDouble(AuctionListing::unitPrice)
                .min();
    }

    /** How many active listings exist for a material. */
    public long activeCount(String material) {
        long now = System.currentTimeMillis();
        return auctionManager.activeListings(now).stream()
                .filter(listing -> listing.item().getType().name().equals(material))
                .count();
    }

    /**
     * Returns cached per-player stats synchronously, refreshing asynchronously when stale.
     */
    public PlayerStats cachedPlayerStats(UUID player) {
        Cached<PlayerStats> cached = players.get(player);
        long now = System.currentTimeMillis();

        // && binds tighter than ||: reload when there is no entry, or when the entry is stale and
        // no load is running.
        if (cached == null || now - cached.loadedAt() >= PLAYER_TTL
                && (cached.refreshing() == null || cached.refreshing().isDone())) {
            CompletableFuture<PlayerStats> load = repository.playerStats(player);
            // A refresh of an existing entry stamps the current time, so a failed load is not
            // retried for another minute.
            players.put(player, new Cached<>(cached == null ? null : cached.value(),
                    cached == null ? 0L : now, load));
            load.whenComplete((stats, failure) -> {
                if (failure != null) {
                    // A failed refresh keeps the last known value.
                    return;
                }
                // If a newer load replaced this one meanwhile, this result is stored with loadedAt
                // 0 and stays stale. refreshing is cleared either way.
                players.compute(player, (key, current) -> new Cached<>(stats,
                        current == null || current.refreshing() != load ? 0L : System.currentTimeMillis(),
                        null));
            });
        }

        return cached != null && cached.value() != null ? cached.value() : PlayerStats.EMPTY;
    }

    public CompletableFuture<PlayerStats> playerStats(UUID player) {
        Cached<PlayerStats> cached = players.get(player);
        // A value is returned at once only when it is fresh and no load is pending.
        if (cached != null && cached.value() != null && cached.refreshing() == null
                && System.currentTimeMillis() - cached.loadedAt() < PLAYER_TTL) {
            return CompletableFuture.completedFuture(cached.value());
        }

        // Starts a load if one is needed, so the caller can wait on that future.
        cachedPlayerStats(player);
        Cached<PlayerStats> loading = players.get(player);
        // A failed refresh stays recorded until the entry goes stale; the last value stands for it.
        if (loading != null && loading.refreshing() != null && !loading.refreshing().isCompletedExceptionally()) {
            return loading.refreshing();
        }
        return CompletableFuture.completedFuture(loading != null && loading.value() != null
                ? loading.value() : PlayerStats.EMPTY);
    }

    /**
     * Marks a player's cached numbers as stale without throwing them away, so the last known
     * figures stay available while a fresh load runs.
     */
    public void invalidatePlayer(UUID player) {
        if (player == null) {
            return;
        }
        Cached<PlayerStats> cached = players.get(player);
        if (cached != null) {
            // loadedAt 0 forces a reload on the next access. Clearing refreshing lets that reload
            // start even while an older load is still running.
            players.put(player, new Cached<>(cached.value(), 0L, null));
        }
    }

    /** Drops a player's cached stats. */
    public void forget(UUID player) {
        players.remove(player);
    }
}
