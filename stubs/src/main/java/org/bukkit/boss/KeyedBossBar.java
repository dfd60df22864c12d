// Stand-in for the Paper API.
package org.bukkit.boss;

/** A boss bar the server keeps under a key. */
public interface KeyedBossBar extends BossBar {
}
