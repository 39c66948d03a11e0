/*
 * Drives OwnedPotionEffects on one horse to show three things. Clear removes only an effect the
 * plugin applied that still stands unchanged. It leaves effects that another source added or
 * replaced. Its claim on an effect lapses once the horse is added to the world again.
 */
package me.talromex.betterhorses.traits;

import static org.bukkit.potion.PotionEffectType.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import me.talromex.betterhorses.PluginFixture;

import org.bukkit.entity.Horse;
import org.bukkit.potion.PotionEffect;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OwnedPotionEffectsTest {
    @TempDir
    Path folder;

    @Test
    void touchesOnlyItsOwnEffectsUntilTheHorseArrivesAgain() throws Exception {
        var fixture = PluginFixture.start(folder);
        var horse = fixture.world.spawn(fixture.at(2, 0), Horse.class, null);
        fixture.server.tick(3);
        OwnedPotionEffects.apply(horse, SPEED, 100);
        fixture.server.tick(10);
        // Reapplying replaces the running effect: whatever remains of the first 100 ticks is not
        // added to the new 200.
        OwnedPotionEffects.apply(horse, SPEED, 200);
        assertEquals(200, horse.getPotionEffect(SPEED).getDuration());
        fixture.server.tick(10);
        OwnedPotionEffects.clear(horse, SPEED);
        assertNull(horse.getPotionEffect(SPEED));

        // An effect from outside OwnedPotionEffects, so clear must leave this exact instance in
        // place.
        var foreign = new PotionEffect(JUMP_BOOST, 100, 1, false, true, true);
        horse.addPotionEffect(foreign, true);
        OwnedPotionEffects.apply(horse, JUMP_BOOST, 50);
        OwnedPotionEffects.clear(horse, JUMP_BOOST);
        assertSame(foreign, horse.getPotionEffect(JUMP_BOOST));
        OwnedPotionEffects.apply(horse, REGENERATION, 100);
        // Overwriting the owned effect from outside, here with duration 103, makes clear treat it
        // as no longer its own.
        horse.addPotionEffect(new PotionEffect(REGENERATION, 103, 0, false, false, false), true);
        OwnedPotionEffects.clear(horse, REGENERATION);
        assertNotNull(horse.getPotionEffect(REGENERATION));

        OwnedPotionEffects.apply(horse, SLOWNESS, 100);
        // Adding the horse to the world again drops the earlier claim, so the next clear leaves
        // slowness on it.
        horse.addToWorld(horse.getLocation());
        fixture.server.tick(1);
        OwnedPotionEffects.clear(horse, SLOWNESS);
        assertNotNull(horse.getPotionEffect(SLOWNESS));
        fixture.close();
    }
}
