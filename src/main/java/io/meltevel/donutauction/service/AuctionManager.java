package io.meltevel.donutauction.service;

import io.meltevel.donutauction.model.AuctionListing;
import io.meltevel.donutauction.model.AuctionListing.Status;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** The listings held in memory: those on the market and those whose item still waits for its owner. */
public final class AuctionManager {

    private final Map<UUID, AuctionListing> listings = new ConcurrentHashMap<>();

    private List<AuctionListing> matching(Predicate<AuctionListing> filter) {
        return listings.values().stream().filter(filter)
                .sorted(Comparator.comparingLong(AuctionListing::createdAt).reversed()).toList();
    }

    /** On the market at that time, newest first. */
    public List<AuctionListing> activeListings(long now) {
        return matching(listing -> listing.isActive(now));
    }

    /** On the market with their time up. */
    public List<AuctionListing> due(long now) {
        return matching(listing -> listing.status() == Status.ACTIVE && listing.expiresAt() <= now);
    }

    public List<AuctionListing> sellerListings(UUID seller) {
        return matching(listing -> listing.seller().equals(seller));
    }

    /** Won or bought items waiting for this buyer. */
    public List<AuctionListing> buyerCollection(UUID buyer) {
        return matching(listing -> listing.status() == Status.SOLD && buyer.equals(listing.buyer()));
    }

    public Optional<AuctionListing> get(UUID auctionId) {
        return Optional.ofNullable(listings.get(auctionId));
    }

    /** A claimed listing's item has reached its owner, so it is no longer held. */
    public void put(AuctionListing listing) {
        if (listing.claimed()) {
            listings.remove(listing.auctionId());
        } else {
            listings.put(listing.auctionId(), listing);
        }
    }

    /** Holds the database's rows instead; returns the listings active here that are not active there. */
    public List<AuctionListing> replaceAll(List<AuctionListing> rows) {
        Map<UUID, AuctionListing> read = rows.stream().collect(Collectors.toMap(AuctionListing::auctionId, row -> row));
        List<AuctionListing> gone = matching(listing -> listing.status() == Status.ACTIVE
                && (!read.containsKey(listing.auctionId()) || read.get(listing.auctionId()).status() != Status.ACTIVE));
        listings.keySet().retainAll(read.keySet());
        listings.putAll(read);
        return gone;
    }
}
