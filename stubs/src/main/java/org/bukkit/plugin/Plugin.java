// Stand-in for Paper's Plugin.
package org.bukkit.plugin;

import org.bukkit.command.*;

public interface Plugin {

    String getName();

    void onEnable();

    void onDisable();

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
