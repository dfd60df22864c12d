package org.example.allitems;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on Paper's region-aware schedulers (async, global region, entity), which Paper and
 * Folia both have.
 */
final class SchedulerUtil {

    /** Lets a caller stop a repeating task without knowing the scheduler behind it. */
    interface CancelHandle {
        void cancel();
    }

    private SchedulerUtil() {
    }

    static void runAsync(Plugin plugin, Runnable task) {
        Bukkit.getAsyncScheduler().runNow(plugin, t -> task.run());
    }

    /** Runs in the entity's next tick; nothing runs if the entity is gone by then. */
    static void runForEntity(Plugin plugin, Entity entity, Runnable task) {
        entity.getScheduler().run(plugin, t -> task.run(), null);
    }

    static void runForEntityLater(Plugin plugin, Entity entity, Runnable task, long ticks) {
        entity.getScheduler().runDelayed(plugin, t -> task.run(), null, ticks);
    }

    static CancelHandle runGlobalTimer(Plugin plugin, Runnable task, long delay, long period) {
        ScheduledTask scheduled = Bukkit.getGlobalRegionScheduler()
                .runAtFixedRate(plugin, t -> task.run(), delay, period);
        return scheduled::cancel;
    }
}
