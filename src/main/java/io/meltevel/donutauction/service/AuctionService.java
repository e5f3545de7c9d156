/*
 * Carries out what players do on the auction house: selling from the hand, server listings,
 * buying, bidding, cancelling, staff removal, collecting and history. Each change goes through
 * store, which updates the in-memory AuctionManager first and then saves to the repository, and
 * most changes also write a log line through record. Money moves through Vault: buyers and bidders
 * pay at once, settle pays the seller the price less tax, and an outbid or removed bidder gets the
 * standing bid back. tick runs on a timer, ends listings whose time is up, and then reloads the
 * open rows from the database, notifying sellers whose listings are no longer active there.
 */
package io.meltevel.donutauction.service;

import io.meltevel.donutauction.AuctionHousePlugin;
import io.meltevel.donutauction.api.AuctionListEvent;
import io.meltevel.donutauction.api.AuctionSaleEvent;
import io.meltevel.donutauction.model.AuctionListing;
import io.meltevel.donutauction.model.AuctionListing.Status;
import io.meltevel.donutauction.model.HistoryView;
import io.meltevel.donutauction.model.ListingType;
import io.meltevel.donutauction.model.SaleDetails;
import io.meltevel.donutauction.model.TransactionRecord;
import io.meltevel.donutauction.storage.AuctionRepository;
import io.meltevel.donutauction.storage.ItemStackSerializer;
import io.meltevel.donutauction.util.ItemNames;
import io.meltevel.donutauction.util.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** What players do on the auction house, and the tick that ends listings whose time is up. */
public final class AuctionService {

    private final AuctionHousePlugin plugin;
    private final AuctionRepository repository;
    private final AuctionManager manager;
    private final Economy economy;
    private final ItemRules rules;
    private final FeeCalculator fees;
    private final AuctionEvents events;
    private final MarketService market;
    private final Notifier notifier;
    private final TransactionLog log;

    public AuctionService(AuctionHousePlugin plugin, AuctionRepository repository, AuctionManager manager,
                          Economy economy, ItemRules rules, FeeCalculator fees, AuctionEvents events,
                          MarketService market, Notifier notifier, TransactionLog log) {
        this.plugin = plugin;
        this.repository = repository;
        this.manager = manager;
        this.economy = economy;
        this.rules = rules;
        this.fees = fees;
        this.events = events;
        this.market = market;
        this.notifier = notifier;
        this.log = log;
    }

    public MarketService market() {
        return market;
    }

    public AuctionRepository repository() {
        return repository;
    }

    public String formatPrice(double amount) {
        return economy.format(amount);
    }

    public Optional<AuctionListing> findListing(UUID auctionId) {
        return manager.get(auctionId);
    }

    public List<AuctionListing> getPlayerAuctions(UUID seller) {
        // Only listings still on the market, unlike AuctionManager.sellerListings, which also
        // returns ended listings that are waiting to be collected.
        return manager.activeListings(System.currentTimeMillis()).stream().filter(listing -> listing.seller().equals(seller)).toList();
    }

    private MessageUtil messages() {
        return plugin.messages();
    }

    private void cannotPay(Player player, double amount) {
        messages().sendFormatted(player, "service.cannot-pay", "&cYou cannot pay %price%.", "price", formatPrice(amount));
    }

    /**
     * Both bounds are inclusive: with a min of 10 and a max of 100, both 10 and 100 pass and
     * 100.01 is refused.
     */
    private Optional<ItemRules.Refusal> checkPrice(ItemStack item, double price) {
        double min = rules.minPrice(item);
        double max = rules.maxPrice(item);
        return price >= min && price <= max ? Optional.empty() : Optional.of(new ItemRules.Refusal("service.price-range",
                "&cThe price must be between %min% and %max%.", "min", formatPrice(min), "max", formatPrice(max)));
    }

    /** A log line naming the listing, then the action's own pairs. */
    private void record(String action, AuctionListing listing, Object... pairs) {
        // The pairs alternate key and value; the item shows as material "x" amount, for example
        // DIAMONDx3.
        List<Object> line = new ArrayList<>(Arrays.asList("id", listing.auctionId(), "seller", listing.sellerName(),
                "item", listing.item().getType() + "x" + listing.item().getAmount(), "price", listing.price()));
        line.addAll(Arrays.asList(pairs));
        log.log(action, line.toArray());
    }

    /** Gives the item whole into an empty slot; false, giving nothing, when there is none. */
    private static boolean give(Player player, ItemStack item) {
        // Needs at least one empty slot, and adds a clone so the inventory never alters the
        // listing's stored stack.
        return player.getInventory().firstEmpty() >= 0 && player.getInventory().addItem(item.clone()).isEmpty();
    }

    private CompletableFuture<Void> store(AuctionListing listing) {
        // The in-memory map is updated first so that menus and the next tick see the change at
        // once; the save runs as a future that most callers do not wait on.
        manager.put(listing);
        return repository.save(listing);
    }

    private AuctionListing newListing(UUID seller, String sellerName, ItemStack item, double price, ListingType type,
                                      long duration, double taxRate, double fee) {
        long now = System.currentTimeMillis();
        // Cloned so that later changes to the seller's hand stack cannot alter the listing; there
        // is no buyer yet, tax is 0, endedAt is 0 and claimed is false.
        return new AuctionListing(UUID.randomUUID(), seller, sellerName, item.clone(), price, type, now, now + duration,
                taxRate, fee, null, null, 0D, Status.ACTIVE, 0L, false);
    }

    private CompletableFuture<Void> list(AuctionListing listing) {
        record("LIST", listing, "type", listing.type(), "fee", listing.fee());
        return store(listing);
    }

    private long duration() {
        // A configured value of zero or less becomes 1 second; the default of 172800 seconds is 48
        // hours, or 172,800,000 ms.
        return Math.max(1L, plugin.getConfig().getLong("auction.duration-seconds", 172_800L)) * 1000L;
    }

    public void sell(Player seller, double price, ListingType type) {
        ItemStack hand = seller.getInventory().getItemInMainHand();
        // The checks run in order (seller, then held item, then price), and or stops at the first
        // refusal, so later checks do not run after a failure.
        Optional<ItemRules.Refusal> refusal = rules.checkSeller(seller)
                .or(() -> rules.checkItem(seller, hand)).or(() -> checkPrice(hand, price));
        if (refusal.isPresent()) {
            messages().sendFormatted(seller, refusal.get().messageKey(), refusal.get().fallback(), refusal.get().placeholders());
            return;
        }
        double fee = fees.listingFee(seller, price);
        // This only checks that the player can afford the fee; the money is taken after the event,
        // so a cancelled event costs nothing.
        if (!economy.has(seller, fee)) {
            cannotPay(seller, fee);
            return;
        }
        AuctionListing listing = newListing(seller.getUniqueId(), seller.getName(), hand, price, type, duration(),
                fees.taxRate(seller), fee);
        // Continues only when callCancellable returns true; otherwise the seller keeps the item
        // and the fee.
        if (!events.callCancellable(new AuctionListEvent(listing))) {
            return;
        }
        if (fee > 0D) {
            economy.withdrawPlayer(seller, fee);
        }
        // Safe to clear the hand because the listing holds its own clone; hand still references
        // the old stack for the message below.
        seller.getInventory().setItemInMainHand(null);
        list(listing);
        // Tells the rules that this seller has just made a listing.
        rules.recordListing(seller.getUniqueId());
        messages().sendFormatted(seller, "service.listed", "&aListed %item% &afor &6%price%&a.",
                "item", ItemNames.fragment(hand), "price", formatPrice(price));
    }

    /** No item is taken; zero duration is the configured one. Fails with the refusal's key. */
    public CompletableFuture<AuctionListing> createServerListing(UUID seller, String sellerName, ItemStack item,
                                                                 double price, long durationMillis, ListingType type) {
        // The seller checks and the listing fee are skipped; a null player is passed for the item
        // check, and the default tax rate is used.
        Optional<ItemRules.Refusal> refusal = rules.checkItem(null, item).or(() -> checkPrice(item, price));
        if (refusal.isPresent()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException(refusal.get().messageKey()));
        }
        AuctionListing listing = newListing(seller, sellerName, item, price, type,
                durationMillis > 0L ? durationMillis : duration(), fees.defaultTaxRate(), 0D);
        CompletableFuture<AuctionListing> made = new CompletableFuture<>();
        // Listings change on the main thread only, so no tick's reload drops one made meanwhile.
        Bukkit.getScheduler().runTask(plugin, () -> list(listing).thenRun(() -> made.complete(listing)));
        return made;
    }

    /** A click on a listing: staff shift-click removes it, its seller cancels it, others bid or buy. */
    public void click(Player player, UUID auctionId, boolean shift) {
        // Looked up again and required to be active now, because the clicked menu may have been
        // drawn before the listing sold or expired.
        AuctionListing listing = manager.get(auctionId)
                .filter(held -> held.isActive(System.currentTimeMillis())).orElse(null);
        if (listing == null) {
            messages().sendFormatted(player, "service.gone", "&cThat listing is gone.");
        } else if (shift && player.hasPermission("donutauction.admin")) {
            remove(player, listing);
        } else if (listing.seller().equals(player.getUniqueId())) {
            cancel(player, listing);
        } else if (listing.isBid()) {
            bid(player, listing);
        } else {
            buy(player, listing);
        }
    }

    private void buy(Player buyer, AuctionListing listing) {
        // The withdrawal itself is the funds check; if it fails, nothing else changes.
        if (!economy.withdrawPlayer(buyer, listing.price()).transactionSuccess()) {
            cannotPay(buyer, listing.price());
            return;
        }
        // If the inventory has no empty slot, settle stores the sale unclaimed and the item waits
        // for /ah collect; a delivered sale is stored as claimed and leaves the manager.
        boolean delivered = give(buyer, listing.item());
        settle(listing, buyer.getUniqueId(), buyer.getName(), delivered, "BUY");
        messages().sendFormatted(buyer, delivered ? "service.bought" : "service.bought-full", delivered
                ? "&aYou bought %item% &afor &6%price%&a." : "&aYou bought %item% &afor &6%price%&a; it waits in &e/ah collect&a.",
                "item", ItemNames.fragment(listing.item()), "price", formatPrice(listing.price()));
    }

    /** Pays the seller the price less tax, and records the sale. */
    private AuctionListing settle(AuctionListing listing, UUID buyer, String buyerName, boolean delivered, String action) {
        // Uses the tax rate fixed when the item was listed; the seller receives the price minus
        // that tax.
        double tax = fees.tax(listing.price(), listing.taxRate());
        double net = listing.price() - tax;
        // Tax is deposited only when it is positive and a tax account is configured; otherwise it
        // is deducted from the seller and paid to no one.
        if (tax > 0D && !fees.taxAccount().isEmpty()) {
            economy.depositPlayer(fees.taxAccount(), tax);
        }
        // Paid through the seller's OfflinePlayer, so the seller is paid even when offline.
        economy.depositPlayer(Bukkit.getOfflinePlayer(listing.seller()), net);
        AuctionListing sold = listing.sold(buyer, new SaleDetails(tax, delivered, buyerName));
        store(sold);
        notifier.sold(sold, buyerName, net);
        // Clears the cached stats for the material and for both players, so the menu shows the new
        // sale.
        market.invalidate(listing.item().getType().name());
        market.invalidatePlayer(listing.seller());
        market.invalidatePlayer(buyer);
        // Fired asynchronously, and only after both payments and the store call have run.
        events.callAsync(new AuctionSaleEvent(sold));
        // The log line uses the listing as it was before the sale, with buyer and tax appended.
        record(action, listing, "buyer", buyerName, "tax", tax);
        return sold;
    }

    /** Bids the starting price, or the configured step above the standing bid. */
    private void bid(Player bidder, AuctionListing listing) {
        // With no bid yet, the first bid is exactly the listing price (100 on a listing of 100);
        // later bids raise the standing price by the configured bid-increment-percent.
        double amount = listing.buyer() == null ? listing.price() : FeeCalculator.money(listing.price()
                * (1D + FeeCalculator.clampPercent(plugin.getConfig().getDouble("auction.bid-increment-percent", 5D))));
        // The new bid is taken before the previous bidder is refunded, so a failed payment leaves
        // the standing bid in place.
        if (!economy.withdrawPlayer(bidder, amount).transactionSuccess()) {
            cannotPay(bidder, amount);
            return;
        }
        if (listing.buyer() != null) {
            // The previous bidder gets the whole standing price back, which is the amount that was
            // taken from them.
            economy.depositPlayer(Bukkit.getOfflinePlayer(listing.buyer()), listing.price());
            notifier.outbid(listing.buyer(), listing, amount, listing.price());
        }
        // The listing's price becomes the new bid, so the next bid is calculated from it.
        AuctionListing raised = listing.withBid(bidder.getUniqueId(), bidder.getName(), amount);
        store(raised);
        notifier.newBid(raised, bidder.getName(), amount);
        record("BID", listing, "bidder", bidder.getName(), "amount", amount);
        messages().sendFormatted(bidder, "service.bid", "&aYou bid &6%price% &aon %item%&a.",
                "price", formatPrice(amount), "item", ItemNames.fragment(listing.item()));
    }

    private void cancel(Player seller, AuctionListing listing) {
        // Refused once anyone has bid, because the bidder's money is already held by the listing.
        if (listing.buyer() != null) {
            messages().sendFormatted(seller, "service.has-bid", "&cAn auction with a bid cannot be cancelled.");
            return;
        }
        // The fee is refunded only when the config allows it and a fee was actually paid.
        boolean refund = fees.refundFeeOnCancel() && listing.fee() > 0D;
        if (refund) {
            economy.depositPlayer(seller, listing.fee());
        }
        // Stored as CANCELLED and unclaimed, so it stays in the manager, where isReclaimable lets
        // the seller take it back with /ah collect.
        store(listing.with(Status.CANCELLED, false));
        record("CANCEL", listing, "refunded", refund);
        messages().sendFormatted(seller, "service.cancelled", "&eListing cancelled. Reclaim it with &6/ah collect&e.");
    }

    /** Staff removal: the item goes back to its seller, a standing bid to its bidder. */
    private void remove(Player staff, AuctionListing listing) {
        if (listing.buyer() != null) {
            // A standing bidder is refunded in full before the listing is marked REMOVED.
            economy.depositPlayer(Bukkit.getOfflinePlayer(listing.buyer()), listing.price());
            notifier.bidReturned(listing.buyer(), listing, listing.price());
        }
        // Stored as REMOVED and unclaimed, so the seller reclaims the item through collect, the
        // same way as after a cancellation.
        store(listing.with(Status.REMOVED, false));
        notifier.removedByAdmin(listing);
        record("REMOVE", listing, "staff", staff.getName());
        messages().sendFormatted(staff, "service.removed", "&eRemoved %seller%'s %item%&e.",
                "seller", listing.sellerName(), "item", ItemNames.fragment(listing.item()));
    }

    /** Ends listings whose time is up, then takes in the database's open listings, which other servers may share. */
    public void tick() {
        for (AuctionListing listing : manager.due(System.currentTimeMillis())) {
            // An auction with a bidder is won: its money was already taken when the bid was
            // placed, so settle only pays the seller, and the item waits undelivered in the
            // winner's collection.
            if (listing.buyer() != null) {
                notifier.won(settle(listing, listing.buyer(), listing.buyerName(), false, "WIN"));
            } else {
                // With no bid, the listing expires unclaimed and the seller reclaims it through
                // collect.
                store(listing.with(Status.EXPIRED, false));
                notifier.expired(listing);
                record("EXPIRE", listing);
            }
        }
        // Waiting here keeps the database read after every write made so far.
        manager.replaceAll(repository.loadOpen().join()).stream()
                .map(AuctionListing::seller).distinct().forEach(notifier::remoteSale);
    }

    /** Gives the player their won items and reclaimable listings, as far as their inventory has room. */
    public void collect(Player player) {
        // Won or bought items come first, then the player's own unsold listings that can be
        // reclaimed.
        List<AuctionListing> waiting = new ArrayList<>(manager.buyerCollection(player.getUniqueId()));
        manager.sellerListings(player.getUniqueId()).stream().filter(AuctionListing::isReclaimable).forEach(waiting::add);
        int given = 0;
        for (AuctionListing listing : waiting) {
            if (!give(player, listing.item())) {
                // Stops at the first item that does not fit, since each item needs an empty slot;
                // everything after it keeps waiting.
                break;
            }
            // Marking the listing claimed makes store remove it from the manager, so it is never
            // given twice.
            store(listing.with(listing.status(), true));
            record("COLLECT", listing, "player", player.getName());
            given++;
        }
        // With 5 items waiting and room for 2, this reports "Collected 2 item(s); 3 still
        // waiting."
        messages().sendFormatted(player, "service.collected", "&aCollected &e%count% &aitem(s); &e%left% &astill waiting.",
                "count", String.valueOf(given), "left", String.valueOf(waiting.size() - given));
    }

    public void history(Player player, HistoryView view) {
        // The repository answers off the main thread, so the messages are sent through the
        // scheduler adapter's runEntity for this player.
        repository.history(player.getUniqueId(), view, 10).thenAccept(records ->
                plugin.schedulerAdapter().runEntity(player, () -> {
                    messages().sendFormatted(player, "history.header", "&6Your %view% items (%count%):",
                            "view", view.name().toLowerCase(Locale.ROOT), "count", String.valueOf(records.size()));
                    for (TransactionRecord record : records) {
                        ItemStack item = ItemStackSerializer.deserialize(record.itemData());
                        // A record with no counterparty name shows the messages' unknown-seller
                        // text instead.
                        messages().sendFormatted(player, "history.line",
                                " &8- &f%item% &7x%amount% &8| &e%player% &8| &6%price% &7(tax %tax%)",
                                "item", ItemNames.fragment(item), "amount", String.valueOf(item.getAmount()),
                                "player", record.counterpartyName() == null ? messages().unknownSeller()
                                        : record.counterpartyName(),
                                "price", formatPrice(record.price()), "tax", formatPrice(record.tax()));
                    }
                }));
    }
}
