// Stand-in for Paper's World.
package org.bukkit;

public interface World {

    String getName();
}
