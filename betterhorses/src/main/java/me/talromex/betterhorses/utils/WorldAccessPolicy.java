package me.talromex.betterhorses.utils;

import me.talromex.betterhorses.BetterHorses;

import org.bukkit.World;

/** The plug-in works in every world but those listed under disabled-worlds. */
public final class WorldAccessPolicy {
    private WorldAccessPolicy() {
    }

    public static boolean isEnabled(World world) {
        BetterHorses plugin = BetterHorses.getInstance();
        return world != null
                && (plugin == null || !plugin.getConfig().getStringList("disabled-worlds").contains(world.getName()));
    }
}
