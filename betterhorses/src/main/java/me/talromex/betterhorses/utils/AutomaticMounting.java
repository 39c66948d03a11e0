/*
 * Mounts a player on a horse only when the plugin, player, world, configuration, permissions,
 * horse state and growth stage all allow it. Returns whether the passenger was actually added.
 */
package me.talromex.betterhorses.utils;

import me.talromex.betterhorses.BetterHorses;
import me.talromex.betterhorses.api.BetterHorseKeys;
import me.talromex.betterhorses.growing.GrowthScale;

import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

// Re-checks every condition at ride time, including the
// allow-automatic-mounting toggle.
public final class AutomaticMounting {
    private AutomaticMounting() {
    }

    public static boolean tryMount(Player player, AbstractHorse horse) {
        BetterHorses plugin = BetterHorses.getInstance();
        if (plugin == null || !HorseItemTransaction.ready(plugin, player) || !HorseItemTransaction.owned(horse)) return false;
        var config = plugin.getConfig();
        // Automatic mounting is off unless configured, and sneaking always skips it. Both mount
        // permissions are required, and the horse must be a living adult with no rider in the
        // player's world.
        if (!config.getBoolean("settings.allow-automatic-mounting", false)
                || player.isSneaking()
                || !player.hasPermission("betterhorses.automaticmounting")
                || !player.hasPermission("betterhorses.mount")
                || !horse.isValid()
                || horse.isDead()
                || !horse.isAdult()
                || player.getWorld() != horse.getWorld()
                || !horse.getPassengers().isEmpty()) {
            return false;
        }

        var type = SupportedMountType.fromEntity(horse).orElse(null);
        if (type == null || !type.isEnabled(config)) return false;
        if (MountConfig.isGrowthEnabled(config, type)) {
            Integer stage = horse.getPersistentDataContainer().get(BetterHorseKeys.GROWTH_STAGE, PersistentDataType.INTEGER);
            int required = GrowthScale.normalize(config.getInt("horse-growth-settings.ride-and-breed-threshhold", 7));
            // A horse with no stored growth stage is never held back. Otherwise both the stage and
            // the threshold, which defaults to 7, are normalized before being compared.
            if (stage != null && GrowthScale.normalize(stage) < required) return false;
        }
        return horse.addPassenger(player);
    }
}
