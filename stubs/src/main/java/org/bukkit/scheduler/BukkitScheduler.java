// Stand-in for the Paper API.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs the task on the main thread in the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);
}
