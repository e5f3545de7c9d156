// Stand-in server: the slots of a player's inventory (slot 0 is the hand) or of a menu.
package standin;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.*;

public final class StandInInventory implements PlayerInventory {

    private final InventoryHolder holder;
    private final ItemStack[] slots;
    final Component title;

    StandInInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() ? null : item;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        // Each item goes whole into the first empty slot; Paper first fills similar stacks up to
        // their maximum size.
        for (int index = 0; index < items.length; index++) {
            int free = firstEmpty();
            if (free < 0) {
                left.put(index, items[index]);
            } else {
                slots[free] = items[index];
            }
        }
        return left;
    }

    @Override
    public int firstEmpty() {
        for (int index = 0; index < slots.length; index++) {
            if (slots[index] == null) {
                return index;
            }
        }
        return -1;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public ItemStack getItemInMainHand() {
        // The hand is always slot 0, not Paper's selected hotbar slot.
        return slots[0] == null ? new ItemStack(Material.AIR) : slots[0];
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(0, item);
    }
}
