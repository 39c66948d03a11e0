/*
 * Checks that riding distance becomes training units and speed, and that no rule-breaking move
 * adds any. The first test rides 500 blocks in one move. The second makes a series of ten-block
 * moves, each blocked by one rule: a cancelled event, a missing permission, a rotation-only move,
 * a teleport, a config switch turned off or a disabled world. Not one of them may store a riding
 * value on the horse.
 */
package me.talromex.betterhorses.listeners;

import static me.talromex.betterhorses.api.BetterHorseKeys.*;
import static org.bukkit.persistence.PersistentDataType.DOUBLE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;

import me.talromex.betterhorses.PluginFixture;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HorseTrainingRidingListenerTest {
    @TempDir
    Path folder;

    @Test
    void ridingAddsTheDistanceAndRaisesSpeed() throws Exception {
        try (PluginFixture fixture = PluginFixture.start(folder)) {
            Player player = fixture.server.join("Alex");
            Horse horse = fixture.world.spawn(fixture.at(0, 0), Horse.class, null);
            horse.addPassenger(player);
            // From (0, 0) to (300, 400) is 500 blocks, recorded as 500 units. That raises the
            // 0.225 base speed by 5 percent.
            player.move(fixture.at(300, 400));
            assertEquals(500, horse.getPersistentDataContainer().get(TRAINING_RIDING_UNITS, DOUBLE), 1e-9);
            assertEquals(0.225 * 1.05, horse.getAttribute(Attribute.MOVEMENT_SPEED).getBaseValue(), 1e-9);
        }
    }

    @Test
    void nothingIsAddedWhenARuleSaysNo() throws Exception {
        try (PluginFixture fixture = PluginFixture.start(folder)) {
            Player player = fixture.server.join("Alex");
            Horse horse = fixture.world.spawn(fixture.at(0, 0), Horse.class, null);
            horse.addPassenger(player);
            // A one-element array lets the lambda see the flag change; the LOWEST-priority
            // listener cancels the move before training sees it.
            boolean[] cancel = {true};
            fixture.server.getPluginManager().registerEvent(PlayerMoveEvent.class, new Listener() { }, EventPriority.LOWEST,
                    (listener, event) -> ((PlayerMoveEvent) event).setCancelled(cancel[0]), fixture.plugin, false);
            double[] x = {0};
            // Each run moves the rider ten more blocks along x.
            Runnable step = () -> player.move(fixture.at(x[0] += 10, 0));
            step.run();
            cancel[0] = false;
            player.setPermission("betterhorses.training", false);
            step.run();
            player.setPermission("betterhorses.training", true);
            // Only yaw and pitch change here, so the move covers no distance.
            player.move(new Location(fixture.world, x[0], 64, 0, 90, 30));
            // A teleport passed straight to onMove must not count as ridden distance.
            fixture.listener(HorseTrainingRidingListener.class)
                    .onMove(new PlayerTeleportEvent(player, player.getLocation(), fixture.at(50, 0)));
            // Each switch is turned off by a reload, a step is ridden, and the switch is turned
            // back on before the next one.
            for (String off : List.of("training.enabled", "training.riding.enabled", "mounts.horse.enabled")) {
                fixture.reload(config -> config.set(off, false));
                step.run();
                fixture.reload(config -> config.set(off, true));
            }
            fixture.reload(config -> config.set("disabled-worlds", List.of("world")));
            step.run();
            // Null rather than zero shows that no step stored any units at all.
            assertNull(horse.getPersistentDataContainer().get(TRAINING_RIDING_UNITS, DOUBLE));
        }
    }
}
