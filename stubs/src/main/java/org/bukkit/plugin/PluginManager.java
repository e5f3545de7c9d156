// Stand-in for Paper's PluginManager.
package org.bukkit.plugin;

import org.bukkit.event.*;

public interface PluginManager {

    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);

    void disablePlugin(Plugin plugin);
}
