// Stand-in for the Paper API: static access to the running stand-in server.
package org.bukkit;

import java.util.Collection;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.KeyedBossBar;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import stubserver.StubServer;

public final class Bukkit {
    private static StubServer server;

    private Bukkit() {
    }

    public static void setServer(StubServer server) { Bukkit.server = server; }

    public static Server getServer() { return server; }
    public static PluginManager getPluginManager() { return server; }
    public static BukkitScheduler getScheduler() { return server; }
    public static AsyncScheduler getAsyncScheduler() { return server; }
    public static GlobalRegionScheduler getGlobalRegionScheduler() { return server; }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static int getCurrentTick() { return server.getCurrentTick(); }
    public static String getMinecraftVersion() { return StubServer.MINECRAFT_VERSION; }
    public static String getVersion() { return "stand-in (MC: " + StubServer.MINECRAFT_VERSION + ")"; }
    public static String getName() { return "Paper stand-in"; }
    /**
     * Fixed to false in this stub; Paper returns the server's online-mode setting.
     */
    public static boolean getOnlineMode() { return false; }

    /**
     * Colour and style are ignored in this stub; in Paper the new bar takes both.
     */
    public static KeyedBossBar createBossBar(NamespacedKey key, String title, BarColor color, BarStyle style) {
        return server.createBossBar(key, title);
    }

    public static boolean removeBossBar(NamespacedKey key) { return server.removeBossBar(key); }
}
