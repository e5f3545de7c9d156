// Stand-in for Paper's ServicePriority.
package org.bukkit.plugin;

public enum ServicePriority {
    Normal
}
