package io.meltevel.donutauction.api;

import io.meltevel.donutauction.model.AuctionListing;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A listing was sold; fired off the main thread after the money has moved. */
public final class AuctionSaleEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final AuctionListing listing;

    public AuctionSaleEvent(AuctionListing listing) {
        super(true);
        this.listing = listing;
    }

    /** Its buyer, buyerName and tax say who paid and what the house kept. */
    public AuctionListing getListing() {
        return listing;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
