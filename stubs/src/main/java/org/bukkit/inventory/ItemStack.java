// Stand-in for Paper's ItemStack: material, amount, name and lore, and their bytes.
package org.bukkit.inventory;

import java.nio.charset.StandardCharsets;
import java.util.*;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemStack implements Cloneable {

    private static final LegacyComponentSerializer TEXT = LegacyComponentSerializer.legacySection();

    private final Material type;
    private final int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy: changes show only once it is set back. */
    public ItemMeta getItemMeta() {
        return type.isAir() ? null : meta == null ? new Meta() : meta.clone();
    }

    /**
     * Always returns true, where Paper returns false for meta that does not fit the item.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    /** One line each: material, amount, display name (or none), then the lore. */
    public byte[] serializeAsBytes() {
        // Keeps only type, amount, name and lore as legacy section-sign text, where Paper writes
        // the full item data in binary form.
        List<String> lines = new ArrayList<>(List.of(type.name(), String.valueOf(amount),
                meta != null && meta.hasDisplayName() ? TEXT.serialize(meta.displayName()) : ""));
        if (meta != null && meta.hasLore()) {
            meta.lore().forEach(line -> lines.add(TEXT.serialize(line)));
        }
        return String.join("\n", lines).getBytes(StandardCharsets.UTF_8);
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        String[] lines = new String(bytes, StandardCharsets.UTF_8).split("\n", -1);
        ItemStack item = new ItemStack(Material.valueOf(lines[0]), Integer.parseInt(lines[1]));
        if (!lines[2].isEmpty() || lines.length > 3) {
            ItemMeta meta = item.getItemMeta();
            meta.displayName(lines[2].isEmpty() ? null : TEXT.deserialize(lines[2]));
            meta.lore(Arrays.stream(lines, 3, lines.length).map(TEXT::deserialize).toList());
            item.setItemMeta(meta);
        }
        return item;
    }

    /** Items here carry a display name and lore only. */
    private static final class Meta implements ItemMeta {

        private Component displayName;
        private List<Component> lore = List.of();

        @Override
        public boolean hasDisplayName() {
            return displayName != null;
        }

        @Override
        public Component displayName() {
            return displayName;
        }

        @Override
        public void displayName(Component displayName) {
            this.displayName = displayName;
        }

        @Override
        public boolean hasLore() {
            return !lore.isEmpty();
        }

        @Override
        public List<Component> lore() {
            return lore;
        }

        @Override
        public void lore(List<? extends Component> lore) {
            this.lore = lore == null ? List.of() : List.copyOf(lore);
        }

        /**
         * Never stores custom model data, unlike Paper's meta.
         */
        @Override
        public boolean hasCustomModelData() {
            return false;
        }

        @Override
        public int getCustomModelData() {
            return 0;
        }

        @Override
        public PersistentDataContainer getPersistentDataContainer() {
            // An always empty container, where Paper's holds plugin data saved on the item.
            return Set::of;
        }

        @Override
        public Meta clone() {
            Meta copy = new Meta();
            copy.displayName = displayName;
            copy.lore = lore;
            return copy;
        }
    }
}
