/*
 * Shows active listings in a 54-slot chest menu. The top 45 slots hold one page of the listings
 * that match the current filter, and the bottom row holds the previous, stats, filter and next
 * buttons. Each open builds a new Menu holder that records its page, its filter and the auction ID
 * in each slot, so a click is resolved against what the player actually saw. onClick cancels
 * clicks while the menu is open, turns a button click into a reopen with a new page or filter, and
 * passes a listing click to AuctionService.click before redrawing the same page.
 */
package io.meltevel.donutauction.gui;

import io.meltevel.donutauction.AuctionHousePlugin;
import io.meltevel.donutauction.model.AuctionListing;
import io.meltevel.donutauction.model.ListingFilter;
import io.meltevel.donutauction.model.MarketStats;
import io.meltevel.donutauction.model.PlayerStats;
import io.meltevel.donutauction.service.AuctionManager;
import io.meltevel.donutauction.service.AuctionService;
import io.meltevel.donutauction.service.MarketService;
import io.meltevel.donutauction.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalDouble;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** The menu: active listings a page at a time, with page, filter and stats buttons below. */
public final class GuiManager implements Listener {

    /**
     * Rows one to five (slots 0 to 44) hold listings; the bottom row runs from 45 to 53, with
     * previous at its left end, next at its right end, and stats and filter near the middle.
     */
    private static final int PAGE_SIZE = 45;
    private static final int PREVIOUS = 45;
    private static final int STATS = 48;
    private static final int FILTER = 49;
    private static final int NEXT = 53;

    /** One open menu: its page, its filter and the listing in each slot. */
    private static final class Menu implements InventoryHolder {
        private final int page;
        private final ListingFilter filter;
        /**
         * Index i holds the ID of the listing drawn in slot i, because open fills slots 0 upward
         * in the same order.
         */
        private final List<UUID> listings = new ArrayList<>();
        /**
         * Set after construction because Bukkit.createInventory needs this holder before the
         * inventory can exist.
         */
        private Inventory inventory;

        private Menu(int page, ListingFilter filter) {
            this.page = page;
            this.filter = filter;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    private final AuctionHousePlugin plugin;
    private final AuctionManager manager;
    private final AuctionService service;
    private final MarketService market;

    public GuiManager(AuctionHousePlugin plugin, AuctionManager manager, AuctionService service, MarketService market) {
        this.plugin = plugin;
        this.manager = manager;
        this.service = service;
        this.market = market;
    }

    public void openAuctionHouse(Player player) {
        open(player, 0, ListingFilter.ALL);
    }

    private void open(Player player, int requestedPage, ListingFilter filter) {
        MessageUtil messages = plugin.messages();
        long now = System.currentTimeMillis();
        List<AuctionListing> shown = manager.activeListings(now).stream().filter(filter::matches).toList();
        // Ceiling division with a floor of one page: 46 listings give (46 + 44) / 45 = 2 pages,
        // and no listings still give 1 empty page.
        int pages = Math.max(1, (shown.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Clamps the requested page, so that a next click after listings vanish lands on the last
        // page that remains, and a previous click from page 0 stays on page 0.
        Menu menu = new Menu(Math.max(0, Math.min(requestedPage, pages - 1)), filter);
        // The title shows the page one-based, so internal page 0 reads "1/2".
        menu.inventory = Bukkit.createInventory(menu, 54, messages.component("gui.title",
                "&8Auction House (%page%/%pages%)", "page", String.valueOf(menu.page + 1), "pages", String.valueOf(pages)));
        // For page 1 of 46 listings this takes indices 45 to 46, which is a single listing placed
        // in slot 0.
        for (AuctionListing listing : shown.subList(menu.page * PAGE_SIZE, Math.min(shown.size(), (menu.page + 1) * PAGE_SIZE))) {
            // The slot is the list size before the add, which keeps slot i and listings.get(i) in
            // step.
            menu.inventory.setItem(menu.listings.size(), icon(listing, messages, now));
            menu.listings.add(listing.auctionId());
        }
        // On page 0 the previous slot is left empty; a click there still reopens, and the clamp
        // above keeps it on page 0.
        if (menu.page > 0) {
            menu.inventory.setItem(PREVIOUS, button(Material.ARROW, messages.component("gui.previous", "&ePrevious page")));
        }
        if (menu.page + 1 < pages) {
            menu.inventory.setItem(NEXT, button(Material.ARROW, messages.component("gui.next", "&eNext page")));
        }
        menu.inventory.setItem(FILTER, button(Material.HOPPER, messages.component("gui.filter", "&eFilter: &f%filter%",
                "filter", filter.name())));
        // Uses the market's cached stats so that opening the menu does not wait on the database.
        PlayerStats stats = market.cachedPlayerStats(player.getUniqueId());
        menu.inventory.setItem(STATS, button(Material.BOOK, messages.component("gui.stats",
                "&7Sold &f%sold% &7for &6%earned%&7, bought &f%bought% &7for &6%spent%",
                "sold", String.valueOf(stats.sold()), "earned", service.formatPrice(stats.earned()),
                "bought", String.valueOf(stats.bought()), "spent", service.formatPrice(stats.spent()))));
        player.openInventory(menu.inventory);
    }

    private static ItemStack button(Material material, Component name) {
        ItemStack button = new ItemStack(material);
        ItemMeta meta = button.getItemMeta();
        meta.displayName(name);
        button.setItemMeta(meta);
        return button;
    }

    private ItemStack icon(AuctionListing listing, MessageUtil messages, long now) {
        // The icon is drawn on a clone, so the lore added here never reaches the stored listing
        // item that is later handed to the buyer.
        ItemStack icon = listing.item().clone();
        ItemMeta meta = icon.getItemMeta();
        // Keeps the item's own lore and appends the auction lines below it.
        List<Component> lore = new ArrayList<>(meta.hasLore() ? meta.lore() : List.of());
        // Remaining time in whole seconds; 3725 seconds shows as "1h 2m 5s".
        long seconds = (listing.expiresAt() - now) / 1000L;
        lore.add(messages.component("gui.listing", "&6%price% &7by &f%seller% &7(%type%), ends in &f%time%",
                "price", service.formatPrice(listing.price()), "seller", listing.sellerName(), "type", listing.type().name(),
                "time", seconds / 3600 + "h " + seconds % 3600 / 60 + "m " + seconds % 60 + "s"));
        // The market line is added only when the market service is enabled, and a material with no
        // other active listing shows 0 as its lowest price.
        if (market.enabled()) {
            String material = listing.item().getType().name();
            MarketStats stats = market.cachedStats(material);
            OptionalDouble lowest = market.lowestActiveUnitPrice(material);
            lore.add(messages.component("gui.market", "&7Each: sold at &6%average% &7(%sales%), listed from &6%lowest% &7(%count%)",
                    "average", service.formatPrice(stats.averageUnit()), "sales", String.valueOf(stats.sales()),
                    "lowest", service.formatPrice(lowest.orElse(0D)), "count", String.valueOf(market.activeCount(material))));
        }
        meta.lore(lore);
        icon.setItemMeta(meta);
        return icon;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Only menus built by open carry a Menu holder, so clicks in any other inventory are left
        // untouched.
        if (!(event.getInventory().getHolder() instanceof Menu menu) || !(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // Cancelled before any checks, so nothing can be moved into or out of the menu, even from
        // the player's own inventory while it is open.
        event.setCancelled(true);
        // Raw slots 0 to 53 belong to the menu; the player's own inventory has higher numbers,
        // which match neither a button nor a listing.
        int slot = event.getRawSlot();
        if (slot == PREVIOUS || slot == NEXT) {
            open(player, menu.page + (slot == NEXT ? 1 : -1), menu.filter);
        } else if (slot == FILTER) {
            open(player, 0, menu.filter.next());
        } else if (slot >= 0 && slot < menu.listings.size()) {
            // Passes the ID captured when the page was drawn; AuctionService.click checks again
            // that the listing is still active.
            service.click(player, menu.listings.get(slot), event.isShiftClick());
            // Redraws the same page and filter so the player sees the result of the purchase, bid,
            // cancellation or removal.
            open(player, menu.page, menu.filter);
        }
    }
}
