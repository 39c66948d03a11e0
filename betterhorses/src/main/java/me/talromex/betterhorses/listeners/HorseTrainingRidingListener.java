/*
 * Turns a player's movement while riding into riding-training progress for their mount. On each
 * completed, non-teleport move, a chain of early returns checks the permission, that the vehicle
 * is a horse-type mount, the plugin config (global training switch, the "riding" category, the
 * mount type's own toggle) and the world policy. The straight-line distance of the move is then
 * passed to TrainingManager.addRidingUnits, which accumulates it.
 */
package me.talromex.betterhorses.listeners;

import java.util.Optional;

import me.talromex.betterhorses.BetterHorses;
import me.talromex.betterhorses.training.TrainingManager;
import me.talromex.betterhorses.utils.SupportedMountType;
import me.talromex.betterhorses.utils.WorldAccessPolicy;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public class HorseTrainingRidingListener implements Listener {

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        // PlayerTeleportEvent is a subtype of PlayerMoveEvent, so without this check teleports
        // would be credited as ridden distance.
        if (event.isCancelled() || event instanceof PlayerTeleportEvent) {
            return;
        }
        Player player = event.getPlayer();
        if (!player.hasPermission("betterhorses.training")) {
            return;
        }
        if (!(player.getVehicle() instanceof AbstractHorse horse)) {
            return;
        }

        FileConfiguration config = BetterHorses.getInstance().getConfig();
        Optional<SupportedMountType> mountType = SupportedMountType.fromEntity(horse);
        if (!TrainingManager.isTrainingEnabled(config) || !TrainingManager.isCategoryEnabled(config, "riding") || mountType.isEmpty() || !mountType.get().isEnabled(config)
                || !WorldAccessPolicy.isEnabled(horse.getWorld())) {
            return;
        }
        // Location.distance throws when the two worlds differ, so cross-world moves are dropped
        // before measuring.
        if (event.getTo() == null || event.getFrom().getWorld() != event.getTo().getWorld()) {
            return;
        }

        double distance = event.getFrom().distance(event.getTo());
        // Head-only turns give zero distance and add nothing. A move from (0,64,0) to (3,64,4)
        // credits 5.0 units.
        if (!Double.isFinite(distance) || distance <= 0.0D) {
            return;
        }
        TrainingManager.addRidingUnits(horse, distance);
    }
}
