/*
 * Sends the plug-in's horse events through the server's event bus and checks how priorities,
 * cancellation and a shared handler list behave. It also checks the value rules of
 * HorseTrampleEvent. Knockback must be kept apart from the caller's vector. Damage, knockback and
 * cooldown reject values that are not finite or are negative, and a rejected set leaves the old
 * value in place.
 */
package me.talromex.betterhorses.api.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import me.talromex.betterhorses.PluginFixture;

import org.bukkit.entity.Horse;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HorseEventsTest {
    @TempDir
    Path folder;
    PluginFixture fixture;

    @AfterEach
    void close() {
        fixture.close();
    }

    @Test
    void eventsReachTheirHandlersAndTrampleValuesAreChecked() throws Exception {
        fixture = PluginFixture.start(folder);
        Player player = fixture.server.join("Rider");
        Horse horse = fixture.world.spawn(fixture.at(2, 0), Horse.class, null);
        List<String> seen = new ArrayList<>();
        // The LOW handler cancels any trample above 5 damage, and the HIGH handler ignores
        // cancelled events. Damage 2 therefore reaches both handlers and damage 6 reaches only the
        // low one, giving the expected order in seen.
        fixture.server.getPluginManager().registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.LOW)
            public void low(HorseTrampleEvent event) {
                seen.add("low " + event.getDamage());
                event.setCancelled(event.getDamage() > 5);
            }

            @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
            public void high(HorseTrampleEvent event) {
                seen.add("high");
            }

            @EventHandler
            public void neuter(BetterHorseNeuterEvent event) {
                seen.add(event.getClass().getSimpleName());
            }
        }, fixture.plugin);
        Vector knockback = new Vector(1, 0, 0);
        HorseTrampleEvent trample = new HorseTrampleEvent(player, horse, horse, 2, knockback);
        fixture.server.getPluginManager().callEvent(trample);
        // The extra trailing argument takes the longer constructor; with damage 6 this event is
        // cancelled at LOW.
        fixture.server.getPluginManager().callEvent(new HorseTrampleEvent(player, horse, horse, 6, knockback, 3));
        // A handler declared for BetterHorseNeuterEvent receives this entity event because both
        // classes return the same handler list, as asserted next.
        fixture.server.getPluginManager().callEvent(new BetterHorseEntityNeuterEvent(player, horse, EquipmentSlot.HAND));
        assertEquals(List.of("low 2.0", "high", "low 6.0", "BetterHorseEntityNeuterEvent"), seen);
        assertSame(BetterHorseNeuterEvent.getHandlerList(), BetterHorseEntityNeuterEvent.getHandlerList());

        // Changing both the caller's vector and the returned one must leave the event's knockback
        // x at 1, so the event holds a vector of its own.
        knockback.setX(5);
        trample.getKnockback().setX(7);
        assertEquals(1, trample.getKnockback().getX());
        // Negative, NaN and infinite damage each throw, and the last assertion shows that none of
        // the failed sets changed the damage from 2.
        for (double damage : new double[] {-1, Double.NaN, Double.POSITIVE_INFINITY}) {
            assertThrows(IllegalArgumentException.class, () -> trample.setDamage(damage));
        }
        assertThrows(IllegalArgumentException.class, () -> trample.setKnockback(new Vector(0, Double.NaN, 0)));
        assertThrows(IllegalArgumentException.class, () -> trample.setCooldownTicks(-1));
        assertEquals(2, trample.getDamage());
    }
}
