// Stand-in for Paper's HumanEntity, with Entity's members.
package org.bukkit.entity;

import org.bukkit.*;
import org.bukkit.inventory.*;

public interface HumanEntity {

    World getWorld();

    GameMode getGameMode();

    PlayerInventory getInventory();

    InventoryView openInventory(Inventory inventory);
}
