package io.meltevel.donutauction.service;

import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Delivers auction events to the rest of the server.
 *
 * <p>Listener faults are logged rather than propagated.
 */
public final class AuctionEvents {

    private final Executor async;
    private final Logger logger;

    public AuctionEvents(Executor async, Logger logger) {
        this.async = async;
        this.logger = logger;
    }

    /**
     * Fires an event synchronously and reports whether listeners allowed the operation to proceed.
     *
     * <p>An event that is not {@link Cancellable} always proceeds. If a listener throws, the failure
     * is logged and the operation proceeds.
     */
    public boolean callCancellable(Event event) {
        try {
            Bukkit.getPluginManager().callEvent(event);
        } catch (RuntimeException exception) {
            logger.log(Level.WARNING, "An auction event listener failed: " + exception.getMessage(), exception);
            // A throwing listener never blocks the operation, even if an earlier listener had
            // already cancelled the event.
            return true;
        }
        // Cancellation is read only after every listener has run.
        return !(event instanceof Cancellable cancellable) || !cancellable.isCancelled();
    }

    /**
     * Fires an event without waiting for it: from the main thread it is handed to the async
     * executor, from any other thread it runs in place.
     *
     * <p>If the executor refuses the work, the event is dropped.
     */
    public void callAsync(Event event) {
        Runnable fire = () -> {
            try {
                Bukkit.getPluginManager().callEvent(event);
            } catch (RuntimeException exception) {
                logger.log(Level.WARNING, "An auction event listener failed: " + exception.getMessage(), exception);
            }
        };

        try {
            if (Bukkit.isPrimaryThread()) {
                async.execute(fire);
            } else {
                // Off the main thread, listeners run on the caller's thread and this call waits
                // for them.
                fire.run();
            }
        } catch (RuntimeException refused) {
            // The executor refused the task; the event is dropped.
        }
    }
}
