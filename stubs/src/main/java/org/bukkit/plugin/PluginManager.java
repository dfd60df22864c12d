// Stand-in for the Paper API.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    /** Every method of the listener marked @EventHandler gets the events of its parameter's type. */
    void registerEvents(Listener listener, Plugin plugin);
}
