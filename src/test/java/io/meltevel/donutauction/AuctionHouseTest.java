/*
 * Runs the plugin end to end on a StandInServer. Each test writes a config.yml, starts a server in
 * a fresh temporary folder and drives it with console lines that act as players. It then checks
 * the lines the server printed. expect polls that output so that results arriving later still
 * match, while count reads it once.
 */
package io.meltevel.donutauction;

import static org.junit.jupiter.api.Assertions.*;

import io.meltevel.donutauction.api.DonutAuctionApi;
import io.meltevel.donutauction.model.AuctionListing;
import io.meltevel.donutauction.model.ListingType;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.StandInServer;

/** Each test starts the stand-in server with the plugin in a new folder and plays its jobs as players do. */
class AuctionHouseTest {

    /**
     * JUnit gives each test a new empty folder, so no database or log carries over between tests.
     */
    @TempDir
    Path folder;
    private StandInServer server;

    private Path pluginFolder() {
        return folder.resolve("plugins/DonutAuctionHouse");
    }

    /** Starts with config.yml holding only the given settings; the code's defaults fill in the rest. */
    private void start(String config) throws Exception {
        // The config is written before the server is built, so the plugin reads it on start.
        Files.createDirectories(pluginFolder());
        Files.writeString(pluginFolder().resolve("config.yml"), config);
        // Output goes to a stream that discards it; the checks read server.printed() instead.
        server = new StandInServer(folder.toFile(), new PrintStream(OutputStream.nullOutputStream()));
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private void run(String... lines) {
        for (String line : lines) {
            server.console(line);
        }
    }

    /** Waits up to five seconds for each text to be printed. */
    private void expect(String... texts) throws InterruptedException {
        for (String text : texts) {
            // 250 tries of 20 ms make the five seconds. A text matches when any printed line
            // contains it, so a prefix of a line is enough.
            for (int tries = 0; count(text) == 0; tries++) {
                assertTrue(tries < 250, "Never printed: " + text + " in " + server.printed());
                Thread.sleep(20);
            }
        }
    }

    private long count(String text) {
        return server.printed().stream().filter(line -> line.contains(text)).count();
    }

    @Test
    void apiListingShowsInTheMenuAndTheFilterHidesWhatItDoesNotMatch() throws Exception {
        start("");
        DonutAuctionApi api = Bukkit.getServicesManager().load(DonutAuctionApi.class);
        AuctionListing listing = api.createListing(UUID.randomUUID(), "Server", new ItemStack(Material.EMERALD, 2),
                50, null, ListingType.BIN).join();
        assertEquals(List.of(listing.auctionId()), api.activeListings().stream().map(AuctionListing::auctionId).toList());
        // isCompletedExceptionally is checked without waiting, so this second listing must be
        // refused at once.
        assertTrue(api.createListing(UUID.randomUUID(), "Server", new ItemStack(Material.EMERALD), 5, null, ListingType.BIN)
                .isCompletedExceptionally());
        run("Steve /ah", "menu Steve");
        // The default duration shows as 47h 59m just after listing.
        expect("[Steve] 0: EMERALD x2 | $50.00 by Server (BIN), ends in 47h 59m");
        // Clicking slot 49 twice moves the filter twice, ending on AUCTIONS as checked below.
        run("click Steve 49", "click Steve 49");
        // Clears the earlier output so that count sees only the new menu.
        server.printed().clear();
        run("menu Steve");
        expect("Filter: AUCTIONS");
        assertEquals(0, count("EMERALD"));
    }

    @Test
    void saleMovesItemMoneyTaxAndFeeAndShowsInHistoryAndLog() throws Exception {
        // Steve holds both tax permissions and the lower rate is used: 4.005% of $100 gives tax
        // $4.01 and $95.99 to him. The fee is 5 + 10% of 100 = 15, capped at 7. That leaves Steve
        // 1000 − 7 + 95.99 = 1,088.99, Alex 900 and Bank 4.01.
        start("economy: {sales-tax: {enabled: true, percent: 10, deposit-to: Bank, permissions: {tax.low: 4.005, tax.high: 50}},"
                + " listing-fee: {enabled: true, flat: 5, percent: 10, max: 7}}");
        run("money Steve 1000", "money Alex 1000", "perm Steve tax.low", "perm Steve tax.high", "give Steve DIAMOND 3",
                "Steve /ah sell 100", "Alex /ah", "click Alex 0");
        expect("[Steve] Your Diamond x3 sold to Alex for $95.99. (tax $4.01)", "[Steve] title: Item sold! / Diamond for $95.99");
        run("inv Alex", "inv Steve", "inv Bank", "Steve /ah history", "Alex /ah history bought");
        expect("[Alex] 0: DIAMOND x3", "[Alex] balance $900.00", "[Steve] balance $1,088.99", "[Bank] balance $4.01",
                "[Steve]  - Diamond x3 | Alex | $100.00 (tax $4.01)", "[Alex]  - Diamond x3 | Steve | $100.00");
        // Stops the server before reading the log, so its writing is finished.
        server.stop();
        // The log is named by the UTC date.
        String log = Files.readString(pluginFolder().resolve("logs/transactions-" + LocalDate.now(ZoneOffset.UTC) + ".log"));
        assertTrue(log.contains("LIST") && log.contains("fee=7.0") && log.contains("BUY") && log.contains("tax=4.01"), log);
    }

    @Test
    void sellingIsRefusedForEachRule() throws Exception {
        start("blacklist: {materials: [bedrock], name-contains: [cursed]}\n"
                + "auction: {price-limits: {DIAMOND: {min: 50}}, cooldown-seconds: 60}\n"
                + "restrictions: {disabled-worlds: [Nether], blocked-gamemodes: [creative]}");
        // Diamonds have a minimum of $50 each, so Bob's two need at least $100 and 99 is refused.
        // The worlds and game modes match despite the different case. The last sale falls within
        // the 60-second cooldown.
        run("Steve /ah sell 100", "give Steve BEDROCK", "Steve /ah sell 100", "give Alex STONE 1 &cCursed Rock",
                "Alex /ah sell 100", "give Bob DIAMOND 2", "Bob /ah sell 99", "world Bob nether", "Bob /ah sell 100",
                "world Bob world", "gamemode Bob creative", "Bob /ah sell 100", "gamemode Bob survival",
                "Bob /ah sell 100", "give Bob DIAMOND", "Bob /ah sell 100");
        // Both the bedrock and the item named Cursed Rock are refused.
        assertEquals(2, count("That item cannot be sold on the auction house."));
        expect("[Steve] Hold the item you want to list.", "[Bob] The price must be between $100.00 and $1,000,000,000.00.",
                "[Bob] The auction house cannot be used in this world.", "[Bob] You cannot list items in creative mode.",
                "[Bob] Listed Diamond for $100.00.", "[Bob] Wait 60s before listing again.");
    }

    @Test
    void auctionsAreOutbidRemovedByStaffOrWonAndCollectedWhileUnsoldListingsExpire() throws Exception {
        start("auction: {duration-seconds: 3}");
        // After staff remove slot 0, the Emerald, slot 1 is the Diamond. Alex bids $100 there and
        // Bob's $105 outbids him, so Alex is back to $1,000 and Bob ends at $895. Three seconds
        // later the Diamond is won and the Gold ingot expires unsold.
        run("money Alex 1000", "money Bob 1000", "give Steve DIAMOND", "Steve /ah sell 100 bid", "give Steve GOLD_INGOT",
                "Steve /ah sell 20", "give Steve EMERALD", "Steve /ah sell 30 bid", "Alex /ah", "click Alex 0",
                "perm Mod donutauction.admin", "Mod /ah", "click Mod 0 shift", "Alex /ah", "click Alex 1", "Bob /ah", "click Bob 1",
                "inv Alex");
        expect("[Alex] The auction for Emerald was removed by staff. Your bid of $30.00 was returned.",
                "[Steve] A staff member removed your Emerald.",
                "[Alex] You were outbid on Diamond: the bid is now $105.00. Your $100.00 was refunded.",
                "[Steve] Bob bid $105.00 on your Diamond.", "[Alex] balance $1,000.00",
                "[Bob] You won Diamond for $105.00!", "[Steve] Your Diamond x1 sold to Bob for $105.00.",
                "[Steve] Your Gold ingot did not sell.");
        run("Steve /ah collect", "inv Steve", "inv Bob");
        expect("[Bob] 0: DIAMOND x1", "[Bob] balance $895.00", "[Steve] 0: EMERALD x1", "[Steve] 1: GOLD_INGOT x1",
                "[Steve] balance $105.00");
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void cancelTakesTheListingOffAndReturnsTheFeeOnlyWhenSet(boolean refund) throws Exception {
        start("economy: {listing-fee: {enabled: true, flat: 5, refund-on-cancel: " + refund + "}}");
        run("money Steve 100", "give Steve DIAMOND", "Steve /ah sell 100", "Steve /ah", "click Steve 0",
                "Steve /ah collect", "inv Steve");
        // The $5 flat fee leaves Steve $95, and the refund brings him back to $100.
        expect("[Steve] Listing cancelled.", "[Steve] 0: DIAMOND x1", "[Steve] balance $" + (refund ? "100" : "95"));
    }

    @Test
    void sellerAwayForTwoSalesIsToldOnceOnJoin() throws Exception {
        start("notifications: {join-delay-seconds: 0}");
        run("money Alex 1000", "give Steve DIAMOND", "Steve /ah sell 100", "give Steve EMERALD", "Steve /ah sell 50",
                "wait 0.1", "quit Steve", "Alex /ah", "click Alex 0", "click Alex 0", "join Steve");
        // Both sales come in one message: $100 + $50 = $150.
        expect("[Steve] While you were away, 2 of your items sold for $150.00:", "[Steve]  - Diamond x1 > Alex for $100.00");
        run("quit Steve", "join Steve", "wait 0.5");
        // Joining again sends nothing more, because both sales are already marked as told.
        assertEquals(1, count("While you were away"));
    }

    @Test
    void saleByAnotherServerReachesTheOnlineSeller() throws Exception {
        start("notifications: {join-delay-seconds: 0}");
        // The wait gives the queued save time to reach the file before it is changed directly.
        run("give Steve DIAMOND", "Steve /ah sell 100", "wait 0.5");
        try (var database = DriverManager.getConnection("jdbc:sqlite:" + pluginFolder().resolve("auctions.db"))) {
            // With no WHERE the update marks every row sold; the only row is Steve's Diamond.
            database.createStatement().executeUpdate("UPDATE listings SET status = 'SOLD', buyer_name = 'Zed'");
        }
        expect("[Steve] Your Diamond x1 sold to Zed for $100.00.");
    }
}
