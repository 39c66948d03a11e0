/*
 * Runs an action on the Bukkit scheduler after a delay of at least one tick and returns a callback
 * that cancels it; shutdown cleanup runs its action at once instead.
 */
package me.talromex.betterhorses.shaders;

import me.talromex.betterhorses.BetterHorses;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

final class ShaderPlayerScheduler {
    private final BetterHorses plugin;

    ShaderPlayerScheduler(BetterHorses plugin) {
        this.plugin = plugin;
    }

    Runnable schedule(Player player, long delayTicks, Runnable action, Runnable retired) {
        // The delay is clamped to one tick or more, so zero or negative delays still defer the
        // action to a later tick.
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, action, Math.max(1L, delayTicks));
        return task::cancel;
    }

    void execute(Player player, Runnable action, Runnable retired) {
        schedule(player, 1L, action, retired);
    }

    void cleanupOnShutdown(Player player, Runnable action) {
        action.run();
    }
}
