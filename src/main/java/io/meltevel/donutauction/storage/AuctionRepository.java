/*
 * Keeps auction listings and finished sales as rows of one SQLite table, listings, and answers
 * each read or write with a future. Each public method except close wraps its SQL in a task for a
 * single-thread executor. Statements on the one shared connection therefore never overlap and run
 * in the order the calls were made, so a write queued before a read is seen by that read. Rows go
 * in only through save, which replaces the whole row by id, and come back as open listings, market
 * or player totals, or sale records. close must come last, because the executor refuses tasks once
 * it is shut down.
 */
package io.meltevel.donutauction.storage;

import io.meltevel.donutauction.model.AuctionListing;
import io.meltevel.donutauction.model.HistoryView;
import io.meltevel.donutauction.model.ListingType;
import io.meltevel.donutauction.model.MarketStats;
import io.meltevel.donutauction.model.PlayerStats;
import io.meltevel.donutauction.model.TransactionRecord;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Listings and sales in one SQLite table, on one database thread, so calls run in the order made. */
public final class AuctionRepository {

    /**
     * The eighteen columns in the order save binds them and loadOpen reads them by position;
     * reordering them shifts the indexes in both methods. seller_notified is left out because save
     * handles it on its own.
     */
    private static final String COLUMNS = "id, seller, seller_name, item, material, amount, price, type, created,"
            + " expires, tax_rate, fee, buyer, buyer_name, tax, status, ended, claimed";

    /**
     * A database step that may throw SQLException; async turns that exception into a
     * CompletionException.
     */
    private interface Query<T> {
        T run() throws SQLException;
    }

    /**
     * Turns open rows into a value; query closes the rows and the statement as soon as this
     * returns, so the reader must not keep them.
     */
    private interface Rows<T> {
        T read(ResultSet rows) throws SQLException;
    }

    /**
     * The one connection; after the constructor, only tasks on the executor's thread use it.
     */
    private final Connection connection;
    /**
     * One worker thread, so tasks run one at a time in submission order.
     */
    private final ExecutorService thread = Executors.newSingleThreadExecutor();

    /** A database that cannot be opened fails the start. */
    public AuctionRepository(File file) {
        // Creates the parent folders first, because SQLite does not create missing directories
        // when it opens a file.
        file.getParentFile().mkdirs();
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + file);
            // Only seller_notified has a default; rows written by save get its value through the
            // COALESCE there.
            connection.createStatement().execute("CREATE TABLE IF NOT EXISTS listings (id TEXT PRIMARY KEY, seller TEXT, seller_name TEXT,"
                    + " item TEXT, material TEXT, amount INTEGER, price REAL, type TEXT, created INTEGER, expires INTEGER,"
                    + " tax_rate REAL, fee REAL, buyer TEXT, buyer_name TEXT, tax REAL, status TEXT, ended INTEGER,"
                    + " claimed INTEGER, seller_notified INTEGER DEFAULT 0)");
        } catch (SQLException exception) {
            throw new IllegalStateException("Cannot open the database " + file, exception);
        }
    }

    /**
     * Runs the step on the database thread; the future completes with its result, or exceptionally
     * with a CompletionException whose cause is the SQLException.
     */
    private <T> CompletableFuture<T> async(Query<T> query) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return query.run();
            } catch (SQLException exception) {
                throw new CompletionException(exception);
            }
        }, thread);
    }

    /**
     * Binds the values to the ? marks in order, starting at 1, and a UUID is bound as its text
     * because the id columns are TEXT. The caller must close the returned statement.
     */
    private PreparedStatement prepare(String sql, Object... values) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int index = 0; index < values.length; index++) {
            statement.setObject(index + 1, values[index] instanceof UUID id ? id.toString() : values[index]);
        }
        return statement;
    }

    /**
     * try-with-resources closes the rows and the statement even when the reader throws.
     */
    private <T> CompletableFuture<T> query(String sql, Rows<T> reader, Object... values) {
        return async(() -> {
            try (PreparedStatement statement = prepare(sql, values); ResultSet rows = statement.executeQuery()) {
                return reader.read(rows);
            }
        });
    }

    /**
     * Null stays null, as in the buyer columns of a listing that nobody has bought.
     */
    private static UUID uuid(String text) {
        return text == null ? null : UUID.fromString(text);
    }

    /** Inserts or updates the row; whether the seller was told of the sale is kept. */
    public CompletableFuture<Void> save(AuctionListing listing) {
        return async(() -> {
            // INSERT OR REPLACE deletes the old row and writes a new one, which would reset
            // seller_notified. The subquery reads the old flag before the replace and keeps it,
            // falling back to 0 for a new id. The eighteen marks match COLUMNS, and the last value
            // binds the id again for that subquery. claimed is stored as 1 or 0.
            try (PreparedStatement statement = prepare("INSERT OR REPLACE INTO listings (" + COLUMNS
                            + ", seller_notified) VALUES (" + "?, ".repeat(18) + "COALESCE((SELECT seller_notified FROM listings WHERE id = ?), 0))",
                    listing.auctionId(), listing.seller(), listing.sellerName(),
                    ItemStackSerializer.serialize(listing.item()), listing.item().getType().name(),
                    listing.item().getAmount(), listing.price(), listing.type().name(), listing.createdAt(),
                    listing.expiresAt(), listing.taxRate(), listing.fee(), listing.buyer(),
                    listing.buyerName(), listing.tax(), listing.status().name(), listing.endedAt(),
                    listing.claimed() ? 1 : 0, listing.auctionId())) {
                statement.executeUpdate();
            }
            return null;
        });
    }

    /** Every listing whose item has not reached its last owner: active, won and waiting, or reclaimable. */
    public CompletableFuture<List<AuctionListing>> loadOpen() {
        // claimed = 0 picks the open rows, so each rebuilt listing gets claimed false. Columns 5
        // and 6, material and amount, are not read because the decoded item carries its own.
        return query("SELECT " + COLUMNS + " FROM listings WHERE claimed = 0", rows -> {
            List<AuctionListing> listings = new ArrayList<>();
            while (rows.next()) {
                // A null id, seller or status makes UUID.fromString or valueOf throw and fails the
                // whole load. A null ended reads as 0 through getLong.
                listings.add(new AuctionListing(UUID.fromString(rows.getString(1)), UUID.fromString(rows.getString(2)),
                        rows.getString(3), ItemStackSerializer.deserialize(rows.getString(4)), rows.getDouble(7),
                        ListingType.parse(rows.getString(8)), rows.getLong(9), rows.getLong(10), rows.getDouble(11),
                        rows.getDouble(12), uuid(rows.getString(13)), rows.getString(14), rows.getDouble(15),
                        AuctionListing.Status.valueOf(rows.getString(16)), rows.getLong(17), false));
            }
            return listings;
        });
    }

    public CompletableFuture<MarketStats> marketStats(String material, long since) {
        // Works on the price of one item per sale, for sales of this material that ended at or
        // after since; price is REAL, so $100 for 3 gives 33.33…, not 33. The material and since
        // are bound twice, once for the subquery and once for the outer query. An aggregate always
        // returns one row, so with no sales the count is 0 and the other values read as 0 from
        // null. The empty fallback is used only if no row comes back.
        return query("SELECT COUNT(*), AVG(price / amount), MIN(price / amount), MAX(price / amount),"
                + " (SELECT price / amount FROM listings WHERE status = 'SOLD' AND material = ? AND ended >= ?"
                + " ORDER BY ended DESC LIMIT 1) FROM listings WHERE status = 'SOLD' AND material = ? AND ended >= ?",
                row -> row.next() ? new MarketStats(material, row.getLong(1), row.getDouble(2), row.getDouble(3),
                        row.getDouble(4), row.getDouble(5), since) : MarketStats.empty(material, since),
                material, since, material, since);
    }

    /** Sold counts what the player sold and received after tax; bought, what they bought and paid. */
    public CompletableFuture<PlayerStats> playerStats(UUID player) {
        // TOTAL adds the 1 or 0 of seller = ? to make a count, and gives 0.0 instead of null when
        // nothing matches. A CASE without ELSE yields null for the other rows, which TOTAL skips.
        // A $100 sale with $4.01 tax adds 95.99 to received.
        return query("SELECT TOTAL(seller = ?), TOTAL(CASE WHEN seller = ? THEN price - tax END),"
                + " TOTAL(buyer = ?), TOTAL(CASE WHEN buyer = ? THEN price END) FROM listings WHERE status = 'SOLD'",
                row -> row.next() ? new PlayerStats(row.getLong(1), row.getDouble(2), row.getLong(3), row.getDouble(4))
                        : PlayerStats.EMPTY, player, player, player, player);
    }

    /** The oldest first. */
    public CompletableFuture<List<TransactionRecord>> findUnnotifiedSales(UUID seller, int limit) {
        // Sales the seller has not yet been told of, oldest first, up to limit; markSellerNotified
        // removes them from this list.
        return sales("seller", "buyer", "AND seller_notified = 0 ORDER BY ended", seller, limit);
    }

    /** The player's latest sales on one side, newest first. */
    public CompletableFuture<List<TransactionRecord>> history(UUID player, HistoryView view, int limit) {
        // Any view other than SOLD shows purchases, with the seller as the counterparty.
        return view == HistoryView.SOLD ? sales("seller", "buyer", "ORDER BY ended DESC", player, limit)
                : sales("buyer", "seller", "ORDER BY ended DESC", player, limit);
    }

    /** The other side is the counterparty. */
    private CompletableFuture<List<TransactionRecord>> sales(String own, String other, String order, UUID player, int limit) {
        // own and other are pasted into the SQL as column names, and here they are only the
        // literals seller and buyer; other + "_name" picks the matching name column. order goes in
        // before LIMIT, so it may carry an extra condition, as it does in findUnnotifiedSales. The
        // item stays as its stored Base64 text.
        return query("SELECT id, item, price, ended, " + other + ", " + other + "_name, tax, type FROM listings"
                + " WHERE status = 'SOLD' AND " + own + " = ? " + order + " LIMIT ?", rows -> {
            List<TransactionRecord> records = new ArrayList<>();
            while (rows.next()) {
                records.add(new TransactionRecord(UUID.fromString(rows.getString(1)), rows.getString(2),
                        rows.getDouble(3), rows.getLong(4), uuid(rows.getString(5)), rows.getString(6),
                        rows.getDouble(7), ListingType.parse(rows.getString(8))));
            }
            return records;
        }, player, limit);
    }

    /**
     * Updates the ids one at a time and returns the number of rows changed. An id of another
     * seller, or one already marked, adds 0, so repeating a call with the same ids returns 0, and
     * an empty list returns 0.
     */
    public CompletableFuture<Integer> markSellerNotified(UUID seller, List<UUID> auctionIds) {
        return async(() -> {
            int marked = 0;
            for (UUID id : auctionIds) {
                try (PreparedStatement statement = prepare("UPDATE listings SET seller_notified = 1"
                        + " WHERE seller = ? AND id = ? AND seller_notified = 0", seller, id)) {
                    marked += statement.executeUpdate();
                }
            }
            return marked;
        });
    }

    /** Finishes queued writes, then closes the database. */
    public void close() {
        // Stops new tasks and lets the queued ones run. The result of the ten-second wait is not
        // checked, so the connection closes after it whether or not the queue has emptied.
        thread.shutdown();
        try {
            thread.awaitTermination(10, TimeUnit.SECONDS);
            connection.close();
        } catch (InterruptedException | SQLException ignored) {
            // Shutting down: what did not finish in time is lost.
        }
    }
}
