/*
 * Runs the plug-in through its whole life on a test server, with shaders on and a default blur
 * rule. Enabling it registers each listener, and an operator gets the blur effect within a tick.
 * /horse reload answers and leaves inspection working. Closing the fixture then leaves no
 * listener, scheduled task, text display or post effect. The steps share one fixture and one
 * player, so each later assertion depends on state the earlier ones built.
 */
package me.talromex.betterhorses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import me.talromex.betterhorses.inspection.HorseInspectionManager;
import me.talromex.betterhorses.libs.kyori.adventure.text.Component;
import me.talromex.betterhorses.listeners.HorseTrainingRidingListener;
import me.talromex.betterhorses.listeners.MountedDamageBoostListener;
import me.talromex.betterhorses.listeners.TrainingDataLifecycleListener;
import me.talromex.betterhorses.shaders.PostProcessingManager;

import net.kyori.adventure.key.Key;

import org.bukkit.entity.Horse;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.HandlerList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BetterHorsesTest {
    @TempDir
    Path folder;

    @Test
    void startsAnswersReloadAndStopsLeavingNothingBehind() throws Exception {
        // Turning shaders on with a default rule gives the post-effect check something to find,
        // and gives the final assertion an effect to see removed.
        PluginFixture fixture = PluginFixture.start(folder, config -> {
            config.set("postprocessing-shaders.enabled", true);
            config.set("postprocessing-shaders.rules.default", "blur");
        });
        BetterHorses plugin = fixture.plugin;
        assertSame(plugin, BetterHorses.getInstance());
        // Matching uses the listener classes' simple names, so ShaderEventListener can be checked
        // by its name alone without importing its class.
        Set<String> listeners = HandlerList.getRegisteredListeners(plugin).stream()
                .map(handler -> handler.getListener().getClass().getSimpleName()).collect(Collectors.toSet());
        for (Class<?> type : List.of(HorseInspectionManager.class, TrainingDataLifecycleListener.class,
                HorseTrainingRidingListener.class, MountedDamageBoostListener.class, PostProcessingManager.class)) {
            assertTrue(listeners.contains(type.getSimpleName()), type + " is registered");
        }
        assertTrue(listeners.contains("ShaderEventListener"));

        Player player = fixture.server.join("Alex");
        player.setOp(true);
        Horse horse = fixture.world.spawn(fixture.at(2, 0), Horse.class, spawned -> spawned.setTamed(true));
        // One tick lets the plug-in apply the default rule to the operator, who joined after
        // enabling.
        fixture.server.tick(1);
        assertEquals(List.of(Key.key("minecraft:blur")), player.postEffects().values());

        fixture.server.dispatchCommand(player, "horse reload");
        assertEquals("§aBetterHorses configuration reloaded.", player.getMessages().get(0));
        // show returning true after the reload means the inspection manager taken from the
        // registered listeners still accepts requests for this tamed horse two blocks away.
        assertTrue(fixture.listener(HorseInspectionManager.class).show(player, horse, Component.text("Speed")));

        // Each assertion after close checks one kind of leftover: the static instance, listeners,
        // pending tasks, text displays in the world and the player's post effects.
        fixture.close();
        assertNull(BetterHorses.getInstance());
        assertTrue(HandlerList.getRegisteredListeners(plugin).isEmpty());
        assertTrue(fixture.server.getScheduler().getPendingTasks().isEmpty());
        assertTrue(fixture.world.getEntities().stream().noneMatch(TextDisplay.class::isInstance));
        assertTrue(player.postEffects().values().isEmpty());
    }
}
