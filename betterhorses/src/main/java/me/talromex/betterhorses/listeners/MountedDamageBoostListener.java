/*
 * A single damage handler scales the damage of a mounted player's hit. It reads the config again
 * on every event, so changes take effect as soon as the config is reloaded.
 */
package me.talromex.betterhorses.listeners;

import me.talromex.betterhorses.BetterHorses;
import me.talromex.betterhorses.utils.SupportedMountType;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

/**
 * Applies a configurable percentage damage boost when a player is mounted on
 * a supported mount.
 *
 * <p>Toggle with {@code settings.mounted-damage-boost.enabled} and set the
 * bonus percentage with {@code settings.mounted-damage-boost.percentage}.</p>
 */
public class MountedDamageBoostListener implements Listener {

    /**
     * HIGHEST priority runs after most other handlers, so the boost applies to damage they have
     * already adjusted.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onMountedDamage(EntityDamageByEntityEvent event) {
        Entity damager = event.getDamager();
        if (!(damager instanceof Player player)) return;
        if (!player.hasPermission("betterhorses.rider.damageboost")) return;

        Entity vehicle = player.getVehicle();
        if (!(vehicle instanceof AbstractHorse mount)) return;
        if (!SupportedMountType.isSupported(mount)) return;

        FileConfiguration config = BetterHorses.getInstance().getConfig();
        if (!config.getBoolean("settings.mounted-damage-boost.enabled", false)) return;

        double percent = config.getDouble("settings.mounted-damage-boost.percentage", 0);
        // A zero percentage leaves the damage unchanged, so the handler returns early. Negative
        // values lower the damage instead.
        if (percent == 0) return;

        // With a percentage of 25, the multiplier is 1.0 + 25/100 = 1.25, so a hit of 8.0 becomes
        // 10.0.
        double multiplier = 1.0 + (percent / 100.0);
        event.setDamage(event.getDamage() * multiplier);
    }
}
