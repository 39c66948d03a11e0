/*
 * Reads whether a mount type grows, from growth under the type's section; it is on unless set
 * false.
 */
package me.talromex.betterhorses.utils;

import org.bukkit.configuration.ConfigurationSection;

/** Per-type mount settings. */
public final class MountConfig {
    private MountConfig() {
    }

    public static boolean isGrowthEnabled(ConfigurationSection config, SupportedMountType type) {
        return config.getBoolean(type.path + ".growth", true);
    }
}
