/*
 * Bukkit event fired by AuctionService.sell just before a player's listing is stored, carrying the
 * finished listing. If a listener cancels it, sell returns before the fee is withdrawn or the item
 * is taken from the hand.
 */
package io.meltevel.donutauction.api;

import io.meltevel.donutauction.model.AuctionListing;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A player is about to list an item; cancelling it lists nothing and takes nothing. */
public final class AuctionListEvent extends Event implements Cancellable {

    /**
     * One static list shared by all instances and returned by both getHandlers and getHandlerList,
     * as Bukkit's event system requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final AuctionListing listing;
    /**
     * Starts false, so the listing goes ahead unless some listener cancels it.
     */
    private boolean cancelled;

    public AuctionListEvent(AuctionListing listing) {
        this.listing = listing;
    }

    public AuctionListing getListing() {
        return listing;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
