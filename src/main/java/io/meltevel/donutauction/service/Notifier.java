package io.meltevel.donutauction.service;

import io.meltevel.donutauction.AuctionHousePlugin;
import io.meltevel.donutauction.model.AuctionListing;
import io.meltevel.donutauction.model.TransactionRecord;
import io.meltevel.donutauction.storage.AuctionRepository;
import io.meltevel.donutauction.storage.ItemStackSerializer;
import io.meltevel.donutauction.util.ItemNames;
import io.meltevel.donutauction.util.MessageUtil;
import io.meltevel.donutauction.util.Sounds;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.DoubleFunction;

import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Sends auction notifications to online players. Sales a seller was not told
 * about live are reported to them later, e.g. as a summary when they join.
 */
public final class Notifier {

  /** Chat summarises instead of listing anything beyond this. */
  private static final int SUMMARY_LINES = 5;


  private final AuctionHousePlugin plugin;

  private final AuctionRepository repository;

  private final AuctionManager auctionManager;

  private final DoubleFunction<String> format;

  /** Delivers a player's collection to them. */
  private volatile Consumer<Player> collector = player -> { };


  public Notifier(
      final AuctionHousePlugin plugin,
      final AuctionRepository repository,
      final AuctionManager auctionManager,
      final DoubleFunction<String> format) {
    this.plugin = plugin;
    this.repository = repository;
    this.auctionManager = auctionManager;
    this.format = format;
  }

  public void setCollector(final Consumer<Player> collector) {
    this.collector = collector;
  }


  private FileConfiguration config() {
    return this.plugin.getConfig();
  }

  private MessageUtil messages() {
    return this.plugin.messages();
  }

  /** Per-channel switch; defaults to ON so a config predating a key still works. */
  private boolean on(final String key) {
    return this.config().getBoolean("notifications." + key, true);
  }

  /** The player if they are online, otherwise {@code null}. */
  private Player online(final UUID playerId) {
    if (playerId == null) {
      return null;
    }
    final Player player = Bukkit.getPlayer(playerId);
    return player == null || !player.isOnline() ? null : player;
  }

  /** Runs the task on the player's own scheduler. */
  private void onPlayer(final Player player, final Runnable task) {
    this.plugin.schedulerAdapter().runEntity(player, task);
  }


  // ---------------------------------------------------------------- live events

  /**
   * Tells an online seller that their item sold.
   *
   * @param buyerName the resolved name, or {@code null} when there is none
   * @param net       what actually reached the seller
   */
  public void sold(final AuctionListing sold, final String buyerName, final double net) {
    // An offline seller, or one with "sold" switched off, returns before markReported, so the sale
    // stays unreported and the join summary or remoteSale picks it up.
    final Player seller = this.online(sold.seller());
    if (seller == null || !this.on("sold")) {
      return;
    }

    // The note is empty unless tax is above zero, so an untaxed sale ends right after the price.
    final String tax = sold.tax() > 0
        ? this.messages().format("notify.tax-note", " &7(tax %tax%)", "tax",
            this.format.apply(sold.tax()))
        : "";
    final String text = this.messages().format("notify.sold",
        "&aYour %item% &7x%amount% &asold to &e%buyer% &afor &6%price%&a.%tax_note%",
        "item", ItemNames.fragment(sold.item()),
        "amount", String.valueOf(sold.item().getAmount()),
        "buyer", buyerName == null ? this.messages().unknownSeller() : buyerName,
        "price", this.format.apply(net),
        "tax_note", MessageUtil.trusted(tax));

    // The text is built on the calling thread. Only the send, sound and title run on the seller's
    // own scheduler.
    this.onPlayer(seller, () -> {
      if (!seller.isOnline()) {
        return;
      }
      this.messages().send(seller, text);
      Sounds.play(seller, this.config(), "sold");
      if (this.on("titles")) {
        try {
          // Title times are a 250 ms fade-in, 1800 ms on screen and a 500 ms fade-out.
          seller.showTitle(Title.title(
              this.messages().component("notify.sold-title", "&6Item sold!"),
              this.messages().component("notify.sold-subtitle",
                  "%item% &7for &6%price%",
                  "item", ItemNames.fragment(sold.item()),
                  "price", this.format.apply(net)),
              Title.Times.times(
                  Duration.ofMillis(250), Duration.ofMillis(1800), Duration.ofMillis(500))));
        } catch (final RuntimeException ignored) {
          // Titles are cosmetic; a failure here must not break a sale.
        }
      }
      // We have just told them: this one needs no second telling on join.
      this.markReported(sold.seller(), List.of(sold.auctionId()));
    });
  }

  /** Their bid was beaten and refunded. */
  public void outbid(
      final UUID previousBidder,
      final AuctionListing listing,
      final double newBid,
      final double refunded) {
    final Player player = this.online(previousBidder);
    if (player == null || !this.on("outbid")) {
      return;
    }
    final String text = this.messages().format("notify.outbid",
        "&eYou were outbid on %item%&e: the bid is now &6%bid%&e. Your &6%refund% &ewas refunded.",
        "item", ItemNames.fragment(listing.item()),
        "bid", this.format.apply(newBid),
        "refund", this.format.apply(refunded));
    this.onPlayer(player, () -> {
      this.messages().send(player, text);
      Sounds.play(player, this.config(), "outbid");
    });
  }

  /**
   * The auction they bid on was removed by staff and their bid returned.
   * Always sent, whatever the notification settings.
   */
  public void bidReturned(
      final UUID bidder,
      final AuctionListing listing,
      final double amount) {
    // There is no on() check, so this cannot be switched off.
    final Player player = this.online(bidder);
    if (player == null) {
      return;
    }
    final String text = this.messages().format("notify.bid-returned",
        "&eThe auction for %item% &ewas removed by staff. Your bid of &6%refund% &ewas returned.",
        "item", ItemNames.fragment(listing.item()),
        "refund", this.format.apply(amount));
    this.onPlayer(player, () -> this.messages().send(player, text));
  }

  /** A bid arrived on the seller's item. */
  public void newBid(final AuctionListing listing, final String bidderName, final double amount) {
    final Player seller = this.online(listing.seller());
    if (seller == null || !this.on("bids-on-my-items")) {
      return;
    }
    final String text = this.messages().format("notify.new-bid",
        "&a%bidder% &7bid &6%bid% &7on your %item%&7.",
        "bidder", bidderName,
        "bid", this.format.apply(amount),
        "item", ItemNames.fragment(listing.item()));
    this.onPlayer(seller, () -> this.messages().send(seller, text));
  }

  /** They won — the item is in their collection. */
  public void won(final AuctionListing won) {
    final Player winner = this.online(won.buyer());
    if (winner == null || !this.on("won")) {
      return;
    }
    final String text = this.messages().format("notify.won",
        "&aYou won %item% &afor &6%price%&a! It waits in &e/ah collect&a.",
        "item", ItemNames.fragment(won.item()),
        "price", this.format.apply(won.price()));
    // Delivery runs inside the winner's task, so the collector always runs on that player's
    // scheduler.
    this.onPlayer(winner, () -> {
      this.messages().send(winner, text);
      Sounds.play(winner, this.config(), "won");
      // They are already here, with something in their collection: deliver it.
      this.collector.accept(winner);
    });
  }

  public void expired(final AuctionListing listing) {
    final Player seller = this.online(listing.seller());
    if (seller == null || !this.on("expired")) {
      return;
    }
    final String text = this.messages().format("notify.expired",
        "&7Your %item% &7did not sell. Reclaim it with &e/ah collect&7.",
        "item", ItemNames.fragment(listing.item()));
    this.onPlayer(seller, () -> this.messages().send(seller, text));
  }

  /** Staff removal is the one live notification that is never switched off. */
  public void removedByAdmin(final AuctionListing listing) {
    final Player seller = this.online(listing.seller());
    if (seller == null) {
      return;
    }
    final String text = this.messages().format("notify.removed",
        "&cA staff member removed your %item%&c. Reclaim it with &e/ah collect&c.",
        "item", ItemNames.fragment(listing.item()));
    this.onPlayer(seller, () -> this.messages().send(seller, text));
  }

  // -------------------------------------------------------------------- join

  /**
   * A sale that reached no live call site: reports the seller's unreported
   * sales to them a couple of seconds later.
   */
  public void remoteSale(final UUID sellerId) {
    // Nothing is queued for an offline seller. Their sales stay unreported until join.
    final Player player = this.online(sellerId);
    if (player == null || !this.on("sold")) {
      return;
    }
    // 40 ticks is two seconds at 20 ticks per second. reportUnnotified rechecks isOnline before
    // sending.
    this.plugin.schedulerAdapter().runEntityLater(
        player, () -> this.reportUnnotified(player, false), 40L);
  }

  public void join(final Player player) {
    // Seconds become ticks, so 3 gives 60. Zero or negative settings clamp to 1 tick.
    final long delay = Math.max(1L,
        this.config().getLong("notifications.join-delay-seconds", 3L) * 20L);
    // A timed entity task: it must revalidate before touching anything.
    this.plugin.schedulerAdapter().runEntityLater(player, () -> {
      if (!player.isOnline()) {
        return;
      }
      if (this.on("join-summary")) {
        this.reportUnnotified(player, true);
      }
      // This counts reclaimable own listings plus won items still in the buyer collection.
      final int waiting = this.auctionManager.sellerListings(player.getUniqueId()).stream()
          .filter(listing -> listing.isReclaimable()).toList().size()
          + this.auctionManager.buyerCollection(player.getUniqueId()).size();
      // Deliver won items straight away when configured; otherwise just say
      // how much is waiting in the collection.
      if (this.config().getBoolean("collection.deliver-on-join", true)
          && !this.auctionManager.buyerCollection(player.getUniqueId()).isEmpty()) {
        this.collector.accept(player);
      } else if (waiting > 0 && this.on("join-summary")) {
        this.messages().sendFormatted(player, "notify.waiting",
            "&eYou have &6%count% &eitem(s) waiting in &6/ah collect&e.",
            "count", String.valueOf(waiting));
      }
    }, delay);
  }

  /**
   * Reports the sales the seller has not been told about yet, then marks
   * them as reported.
   */
  private void reportUnnotified(final Player player, final boolean summary) {
    final UUID sellerId = player.getUniqueId();
    // At most 200 rows load per call. Only loaded rows get marked, so any extra rows come up on a
    // later report.
    this.repository.findUnnotifiedSales(sellerId, 200).thenAccept(records -> {
      // With no rows, nothing is sent and nothing is marked.
      if (records.isEmpty()) {
        return;
      }
      // thenAccept may run off the player's thread, so sending hops back to the player's scheduler
      // and rechecks presence.
      this.onPlayer(player, () -> {
        if (!player.isOnline()) {
          return;
        }
        // On join the summary form is used even for a single sale. Only remoteSale gets the
        // one-line form.
        if (!summary && records.size() == 1) {
          // A single sale gets one line, not a summary of one thing.
          final TransactionRecord record = records.get(0);
          final ItemStack item = decode(record.itemData());
          this.messages().sendFormatted(player, "notify.sold",
              "&aYour %item% &7x%amount% &asold to &e%buyer% &afor &6%price%&a.%tax_note%",
              "item", item == null ? "?" : ItemNames.fragment(item),
              "amount", item == null ? "1" : String.valueOf(item.getAmount()),
              "buyer", name(record),
              "price", this.format.apply(record.price() - record.tax()),
              "tax_note", "");
        } else {
          // For example, sales of 100 with 5 tax and 50 with no tax total 145.
          double received = 0;
          for (final TransactionRecord record : records) {
            received += record.price() - record.tax();
          }
          this.messages().sendFormatted(player, "notify.summary-header",
              "&6While you were away, &e%count% &6of your items sold for &a%total%&6:",
              "count", String.valueOf(records.size()),
              "total", this.format.apply(received));

          // Only the first SUMMARY_LINES records get their own line.
          for (final TransactionRecord record : records.subList(0, Math.min(SUMMARY_LINES, records.size()))) {
            final ItemStack item = decode(record.itemData());
            player.sendMessage(this.messages().component(this.messages().format("notify.summary-line",
                " &8- &f%item% &7x%amount% &8> &e%buyer% &7for &6%price%",
                "item", item == null ? "?" : ItemNames.fragment(item),
                "amount", item == null ? "1" : String.valueOf(item.getAmount()),
                "buyer", name(record),
                "price", this.format.apply(record.price() - record.tax()))));
          }
          // With 8 records, 5 lines are listed and then "and 3 more".
          if (records.size() > SUMMARY_LINES) {
            player.sendMessage(this.messages().component("notify.summary-more",
                " &8- &7and %count% more in &e/ah history",
                "count", String.valueOf(records.size() - SUMMARY_LINES)));
          }
        }
        Sounds.play(player, this.config(), "sold");
        // Rows are marked only once sent, so a seller who left meanwhile is told on the next join.
        final List<UUID> ids = new ArrayList<>();
        records.forEach(record -> ids.add(record.auctionId()));
        this.markReported(sellerId, ids);
      });
    }).exceptionally(error -> {
      // Losing the report is acceptable; it only costs a warning.
      this.plugin.getLogger().warning("Could not load sales to report to "
          + player.getName() + ": " + error.getMessage());
      return null;
    });
  }

  private String name(final TransactionRecord record) {
    // The stored name wins. Otherwise the server's offline-player name is used, then the
    // unknown-seller text.
    if (record.counterpartyName() != null && !record.counterpartyName().isBlank()) {
      return record.counterpartyName();
    }
    if (record.counterparty() == null) {
      return this.messages().unknownSeller();
    }
    final String name = Bukkit.getOfflinePlayer(record.counterparty()).getName();
    return name == null ? this.messages().unknownSeller() : name;
  }

  /**
   * Returns null when the item cannot be read. Callers show "?" with amount 1.
   */
  private static ItemStack decode(final String data) {
    try {
      return ItemStackSerializer.deserialize(data);
    } catch (final RuntimeException | LinkageError unreadable) {
      // One unreadable row is not worth losing the report over.
      return null;
    }
  }

  /** A failed write means the next join reads the same rows again — a duplicate, not a loss. */
  private void markReported(final UUID sellerId, final List<UUID> auctionIds) {
    // Returning 0 only satisfies exceptionally's type. The failure is logged at FINE.
    this.repository.markSellerNotified(sellerId, auctionIds).exceptionally(error -> {
      this.plugin.getLogger().fine("Could not mark sales as reported: " + error.getMessage());
      return 0;
    });
  }
}
