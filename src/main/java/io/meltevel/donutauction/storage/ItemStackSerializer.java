package io.meltevel.donutauction.storage;

import java.util.Base64;

import org.bukkit.inventory.ItemStack;

/** Items as text for the database: the server's own item bytes in Base64. */
public final class ItemStackSerializer {

    private ItemStackSerializer() {
    }

    public static String serialize(ItemStack item) {
        return Base64.getEncoder().encodeToString(item.serializeAsBytes());
    }

    public static ItemStack deserialize(String data) {
        return ItemStack.deserializeBytes(Base64.getDecoder().decode(data));
    }
}
