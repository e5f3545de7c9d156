// Stand-in for Paper's NamespacedKey: namespace:key, in "minecraft" when no namespace is given.
package org.bukkit;

public record NamespacedKey(String namespace, String key) {

    /** Null when the text is no valid key. */
    public static NamespacedKey fromString(String string) {
        String[] parts = string.split(":", -1);
        return !string.matches("([a-z0-9._-]+:)?[a-z0-9._/-]+") ? null
                : parts.length == 1 ? new NamespacedKey("minecraft", parts[0]) : new NamespacedKey(parts[0], parts[1]);
    }
}
