// Stand-in for Paper's Material: a few materials of the game's many.
package org.bukkit;

public enum Material {
    AIR,
    ARROW,
    BEDROCK,
    BOOK,
    DIAMOND,
    EMERALD,
    GOLD_INGOT,
    HOPPER,
    STONE;

    public boolean isAir() {
        return this == AIR;
    }
}
