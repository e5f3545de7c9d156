package io.meltevel.donutauction.api;

import io.meltevel.donutauction.model.AuctionListing;
import io.meltevel.donutauction.model.ListingType;
import io.meltevel.donutauction.model.MarketStats;
import io.meltevel.donutauction.model.PlayerStats;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** The auction house for other plugins, from the server's ServicesManager. */
public interface DonutAuctionApi {

    List<AuctionListing> activeListings();

    /** The seller's listings still on the market. */
    List<AuctionListing> listingsOf(UUID seller);

    Optional<AuctionListing> listing(UUID auctionId);

    CompletableFuture<MarketStats> marketStats(Material material);

    CompletableFuture<PlayerStats> playerStats(UUID player);

    /** Lists an item taken from no one; a zero or null duration is the configured one. */
    CompletableFuture<AuctionListing> createListing(UUID seller, String sellerName, ItemStack item, double price,
                                                    Duration duration, ListingType type);

    void openAuctionHouse(Player player);

    String formatPrice(double amount);
}
