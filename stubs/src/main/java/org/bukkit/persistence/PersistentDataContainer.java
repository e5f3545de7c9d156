// Stand-in for Paper's PersistentDataContainer.
package org.bukkit.persistence;

import java.util.Set;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {

    Set<NamespacedKey> getKeys();
}
