package io.meltevel.donutauction.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

/**
 * Append-only, human-readable record of transactions — one line each.
 *
 * <p>Writes are async and best-effort: a failed write costs a single warning,
 * never the calling thread.
 */
public final class TransactionLog {

  /**
   * Both formatters use UTC, so files roll over at UTC midnight, matching the line stamps.
   */
  private static final DateTimeFormatter DAY =
      DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC);

  private static final DateTimeFormatter TIME =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);


  private final Path directory;

  private final BooleanSupplier enabled;

  private final Logger logger;

  private final ExecutorService writer;

  /** Logged once, not once per line, when the log cannot be written. */
  private volatile boolean warned;


  public TransactionLog(
      final Path directory,
      final BooleanSupplier enabled,
      final Logger logger) {
    this.directory = directory;
    this.enabled = enabled;
    this.logger = logger;
    // A null directory leaves no executor and makes log a no-op. A single thread keeps lines in
    // call order. The daemon thread cannot keep the JVM alive.
    this.writer = directory == null ? null : Executors.newSingleThreadExecutor(runnable -> {
      final Thread thread = new Thread(runnable, "DonutAuctionHouse-TransactionLog");
      thread.setDaemon(true);
      return thread;
    });
  }


  /** Appends one {@code ACTION key=value key=value} line, off the calling thread. */
  public void log(final String action, final Object... keyValues) {
    // enabled is read on every call, so switching it applies to the next line.
    if (this.writer == null || !this.enabled.getAsBoolean()) {
      return;
    }
    // The file day comes from this call-time instant, so a line logged just before midnight goes
    // into that day's file.
    final Instant now = Instant.now();
    final StringBuilder line = new StringBuilder("[").append(TIME.format(now)).append(" UTC] ")
        .append(action);
    // Pairs are read two at a time, and an unpaired trailing key is dropped. For example, ("BUY",
    // "price", 5, "x") gives " price=5".
    for (int index = 0; index + 1 < keyValues.length; index += 2) {
      // Line breaks become spaces, so each entry stays on one line.
      final String value = String.valueOf(keyValues[index + 1])
          .replace('\n', ' ').replace('\r', ' ');
      line.append(' ').append(keyValues[index]).append('=');
      // Quote anything empty or with a space in it, so the line stays split-able.
      if (value.indexOf(' ') < 0 && !value.isEmpty()) {
        line.append(value);
      } else {
        // Quotes inside a value become single quotes. For example, a b gives "a b" and an empty
        // value gives "".
        line.append('"').append(value.replace("\"", "'")).append('"');
      }
    }
    line.append(System.lineSeparator());
    final String text = line.toString();
    try {
      // After shutdown, execute throws instead of queueing.
      this.writer.execute(() -> this.write(now, text));
    } catch (final RuntimeException ignored) {
      // Shutting down: the line is dropped.
    }
  }

  private void write(final Instant when, final String line) {
    try {
      // The directory is created on each write, so a deleted directory comes back.
      Files.createDirectories(this.directory);
      // One file per day.
      final Path file = this.directory.resolve("transactions-" + DAY.format(when) + ".log");
      Files.writeString(file, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
          StandardOpenOption.APPEND);
    } catch (final IOException exception) {
      // The flag is never reset, so only the first failure is ever reported.
      if (!this.warned) {
        this.warned = true;
        this.logger.warning("Cannot write the transaction log: " + exception.getMessage());
      }
    }
  }

  public void shutdown() {
    if (this.writer == null) {
      return;
    }
    this.writer.shutdown();
    try {
      // Queued lines get up to 3 seconds. Anything left after that is abandoned with the daemon
      // thread.
      this.writer.awaitTermination(3, TimeUnit.SECONDS);
    } catch (final InterruptedException interrupted) {
      // The interrupt flag is restored for the caller.
      Thread.currentThread().interrupt();
    }
  }
}
