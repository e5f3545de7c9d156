/*
 * Passes the plugin's tasks to the Bukkit scheduler, whether they run once, later, repeatedly or
 * off the main thread. The player argument is never used, so each player task runs on the main
 * thread.
 */
package io.meltevel.donutauction.util;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** Where tasks run. A player's go to the main thread, which owns every player on Paper. */
public final class SchedulerAdapter {

    private final Plugin plugin;

    public SchedulerAdapter(Plugin plugin) {
        this.plugin = plugin;
    }

    public void runEntity(Player player, Runnable task) {
        // runTask runs the task on the next tick, not at once.
        Bukkit.getScheduler().runTask(plugin, task);
    }

    public void runEntityLater(Player player, Runnable task, long delayTicks) {
        Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
    }

    public BukkitTask runTimer(Runnable task, long periodTicks) {
        // The first run waits a full period too.
        return Bukkit.getScheduler().runTaskTimer(plugin, task, periodTicks, periodTicks);
    }

    public void runAsync(Runnable task) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }
}
