/*
 * Checks /horse reload in three ways. Changed settings reach inspection, riding training, shaders
 * and command aliases. A player without permission is refused and nothing changes. The alias list
 * is normalised when it is read. The guest's refusal is tried before the reload, so the display
 * shown to the operator must survive it.
 */
package me.talromex.betterhorses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import me.talromex.betterhorses.inspection.HorseInspectionManager;
import me.talromex.betterhorses.libs.kyori.adventure.text.Component;
import me.talromex.betterhorses.training.TrainingManager;

import net.kyori.adventure.key.Key;

import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HorseReloadCommandTest {
    @TempDir
    Path folder;
    PluginFixture fixture;

    @AfterEach
    void close() {
        fixture.close();
    }

    @Test
    void reloadRereadsConfigForEachJobAndOnlyForPermittedSenders() throws Exception {
        // Of these five entries only "ride" survives: " Ride " and "RIDE" both become that one
        // alias, and the entries holding a space, a colon or a leading slash are dropped.
        fixture = PluginFixture.start(folder,
                config -> config.set("command-aliases", List.of(" Ride ", "RIDE", "a b", "x:y", "/z")));
        Player op = fixture.server.join("Op"), guest = fixture.server.join("Guest");
        op.setOp(true);
        Horse horse = fixture.world.spawn(fixture.at(2, 0), Horse.class, spawned -> spawned.setTamed(true));
        // The 1000 units are more than enough to reach the 5 percent cap set at reload, so the
        // speed check below sees the capped value.
        TrainingManager.addRidingUnits(horse, 1000);
        fixture.server.tick(2);
        assertTrue(fixture.listener(HorseInspectionManager.class).show(op, horse, Component.text("Speed")));
        assertEquals(List.of("ride"), fixture.plugin.getCommand("horse").getAliases());

        // The guest is not an operator, so the only message is the refusal and the operator's
        // inspection display is still present.
        fixture.server.dispatchCommand(guest, "ride reload");
        assertEquals(List.of("§cYou do not have permission to reload BetterHorses."), guest.getMessages());
        assertTrue(fixture.world.getEntities().stream().anyMatch(TextDisplay.class::isInstance));

        // The fixture writes these settings to config.yml and runs the reload from the console, so
        // no message reaches the operator.
        fixture.reload(config -> {
            config.set("horse-inspection.enabled", false);
            config.set("training.riding.max-percent", 5);
            config.set("postprocessing-shaders.enabled", true);
            config.set("postprocessing-shaders.rules.default", "blur");
            config.set("command-aliases", List.of("Gallop"));
        });
        // Inspection was turned off, so the reload itself removes the display shown earlier.
        assertTrue(fixture.world.getEntities().stream().noneMatch(TextDisplay.class::isInstance));
        fixture.server.tick(5);
        // Base speed 0.225 raised by the 5 percent cap gives 0.23625; the five ticks let the new
        // limit reach the horse.
        assertEquals(0.225 * 1.05, horse.getAttribute(Attribute.MOVEMENT_SPEED).getBaseValue(), 1e-9);
        assertEquals(List.of(Key.key("minecraft:blur")), op.postEffects().values());
        // The alias list was replaced with "Gallop", so "ride" no longer dispatches and returns
        // false while "gallop" works.
        assertFalse(fixture.server.dispatchCommand(op, "ride reload"));
        fixture.server.dispatchCommand(op, "gallop reload");
        // With no arguments the command replies with its usage line, which is why "/horse reload"
        // follows the reload message.
        fixture.server.dispatchCommand(op, "horse");
        assertEquals(List.of("§aBetterHorses configuration reloaded.", "/horse reload"), op.getMessages());
    }
}
