// Stand-in for the Paper API.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface AsyncScheduler {
    /** Runs the task at once on another thread. */
    ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task);
}
