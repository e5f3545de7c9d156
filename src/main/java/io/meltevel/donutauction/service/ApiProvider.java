/*
 * Implements the public auction API by forwarding each call to one of its four collaborators: the
 * auction service (or its market and repository), the listing manager, or the GUI manager through
 * the scheduler. It holds no state beyond those references. Asynchronous results are passed back
 * unchanged as the futures those collaborators return.
 */
package io.meltevel.donutauction.service;

import io.meltevel.donutauction.api.DonutAuctionApi;
import io.meltevel.donutauction.gui.GuiManager;
import io.meltevel.donutauction.model.AuctionListing;
import io.meltevel.donutauction.model.ListingType;
import io.meltevel.donutauction.model.MarketStats;
import io.meltevel.donutauction.model.PlayerStats;
import io.meltevel.donutauction.util.SchedulerAdapter;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class ApiProvider implements DonutAuctionApi {

    private final AuctionService service;
    private final AuctionManager manager;
    private final GuiManager guiManager;
    private final SchedulerAdapter scheduler;

    public ApiProvider(AuctionService service, AuctionManager manager, GuiManager guiManager, SchedulerAdapter scheduler) {
        this.service = service;
        this.manager = manager;
        this.guiManager = guiManager;
        this.scheduler = scheduler;
    }

    @Override
    public List<AuctionListing> activeListings() {
        // Listings are judged active against the wall-clock time at the moment of the call.
        return manager.activeListings(System.currentTimeMillis());
    }

    @Override
    public List<AuctionListing> listingsOf(UUID seller) {
        return service.getPlayerAuctions(seller);
    }

    @Override
    public Optional<AuctionListing> listing(UUID auctionId) {
        return service.findListing(auctionId);
    }

    @Override
    public CompletableFuture<MarketStats> marketStats(Material material) {
        // Stats are keyed by the material's enum name, the same form the market service compares
        // item types against.
        return service.market().stats(material.name());
    }

    @Override
    public CompletableFuture<PlayerStats> playerStats(UUID player) {
        return service.repository().playerStats(player);
    }

    @Override
    public CompletableFuture<AuctionListing> createListing(UUID seller, String sellerName, ItemStack item,
                                                           double price, Duration duration, ListingType type) {
        // A null duration is passed on as zero milliseconds; what zero means is left to the
        // service.
        return service.createServerListing(seller, sellerName, item, price,
                duration == null ? 0L : duration.toMillis(), type);
    }

    @Override
    public void openAuctionHouse(Player player) {
        // The GUI is opened through the scheduler's per-player entity task rather than directly on
        // the calling thread.
        scheduler.runEntity(player, () -> this.guiManager.openAuctionHouse(player));
    }

    @Override
    public String formatPrice(double amount) {
        return service.formatPrice(amount);
    }
}
