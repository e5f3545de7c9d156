// Stand-in for Paper's BukkitTask.
package org.bukkit.scheduler;

public interface BukkitTask {

    void cancel();
}
