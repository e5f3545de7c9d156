package io.meltevel.donutauction.util;

import java.util.Locale;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** How an item is named in messages. */
public final class ItemNames {

    private ItemNames() {
    }

    /** The item's display name as plain text, else its material in words: DIAMOND_SWORD gives Diamond sword. */
    public static String fragment(ItemStack item) {
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null && meta.hasDisplayName()) {
            return PlainTextComponentSerializer.plainText().serialize(meta.displayName());
        }
        String name = item.getType().name();
        return name.charAt(0) + name.substring(1).toLowerCase(Locale.ROOT).replace('_', ' ');
    }
}
