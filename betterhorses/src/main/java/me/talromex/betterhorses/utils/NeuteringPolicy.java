/*
 * Reads the horse-neutering.enabled flag and treats a missing value as enabled. The no-argument
 * form reads the running plugin instance's configuration.
 */
package me.talromex.betterhorses.utils;

import me.talromex.betterhorses.BetterHorses;

import org.bukkit.configuration.ConfigurationSection;

public final class NeuteringPolicy {
    private NeuteringPolicy() {
    }

    public static boolean isEnabled(ConfigurationSection configuration) {
        return configuration.getBoolean("horse-neutering.enabled", true);
    }

    public static boolean isEnabled() {
        return isEnabled(BetterHorses.getInstance().getConfig());
    }
}
