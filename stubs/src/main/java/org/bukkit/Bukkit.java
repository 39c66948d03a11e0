// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the one in-memory server; everything runs on one main thread. */
public final class Bukkit {
    private static Server server;
    private static final UnsafeValues UNSAFE = new UnsafeValues();

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static void setServer(Server value) {
        server = value;
    }

    public static String getBukkitVersion() {
        return server.getBukkitVersion();
    }

    public static UnsafeValues getUnsafe() {
        return UNSAFE;
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static boolean isOwnedByCurrentRegion(Entity entity) {
        return true;
    }

    public static boolean isOwnedByCurrentRegion(Location location) {
        return true;
    }
}
