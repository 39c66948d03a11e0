/*
 * Checks the pure growth formulas first and then the per-horse size multiplier on spawned horses.
 * GrowthProgress.advance moves a stage by whole intervals, stops at stage 10 and does nothing
 * while mounted. GrowthScale gives the scale for a stage, a baby-type divisor and a per-version
 * baby scale. HorseSize keeps one random multiplier per horse and only resets a scale it set
 * itself.
 */
package me.talromex.betterhorses.growing;

import static me.talromex.betterhorses.growing.GrowthScale.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import me.talromex.betterhorses.PluginFixture;
import me.talromex.betterhorses.api.BetterHorseKeys;

import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Horse;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GrowthTest {
    @TempDir
    Path folder;

    @Test
    void stagesAdvanceByWholeIntervalsButNotWhileMounted() {
        // The 600,000 ms step is used by every advance call below.
        long step = GrowthProgress.intervalMillis(90);
        assertEquals(600_000L, step);
        // From stage 1 at time 0, 1,500,000 ms holds two whole steps, so the stage is 3. The
        // stored time moves by only 1,200,000, leaving the 300,000 ms remainder to count toward
        // the next step.
        assertEquals(new GrowthProgress(3, 1_200_000L), GrowthProgress.advance(1, 0L, 1_500_000L, step, false));
        // Stage 9 would gain eight steps but stops at 10, and the time moves by the one step
        // actually used.
        assertEquals(new GrowthProgress(10, 600_000L), GrowthProgress.advance(9, 0L, 5_000_000L, step, false));
        // While mounted the stage stays 4 and the stored time jumps to now (9), so riding time is
        // never counted later.
        assertEquals(new GrowthProgress(4, 9L), GrowthProgress.advance(4, 0L, 9L, step, true));
        // A stored time of 99 ahead of now (5) still gives stage 1, with the stored time reset to
        // 5.
        assertEquals(new GrowthProgress(1, 5L), GrowthProgress.advance(0, 99L, 5L, step, false));
    }

    @Test
    void scaleGrowsFromHalfAndBabiesDivideByTheirTypesScale() {
        // Stage 4 is three of the nine steps after stage 1, so 0.5 + 0.5 × 3/9, times the base of
        // 2.0.
        assertEquals(2 * (0.5 + 0.5 / 3), forStage(4, 2.0), 1e-12);
        assertEquals(1.0, forStage(1, 1.0, false));
        // A baby of a type whose scale is 0.7 gets 0.7 × 0.5 / 0.7 = 0.5.
        assertEquals(0.5, forStage(1, 0.7, false, 0.7), 1e-12);
        // Stage 10 with base 100 is capped at 16.
        assertEquals(16.0, forStage(10, 100.0, true, 0.7));
        // Type-specific baby scales apply from version 26.1 up, whatever suffix follows. Camels,
        // 1.21.4, 26.0 and an unparsable version all fall back to 0.5.
        assertEquals(0.70, babyScale("horse", "26.3-R0.1-SNAPSHOT"));
        assertEquals(0.775, babyScale("zombie-horse", "27.0"));
        assertEquals(0.88, babyScale("Donkey", "26.1"));
        assertEquals(0.83, babyScale("mule", "26.1"));
        assertEquals(0.5, babyScale("camel", "26.1"));
        assertEquals(0.5, babyScale("horse", "1.21.4"));
        assertEquals(0.5, babyScale("horse", "26.0"));
        assertEquals(0.5, babyScale("horse", "snapshot"));
    }

    @Test
    void eachHorseKeepsOneMultiplierAndOnlyItsOwnScaleIsReset() throws Exception {
        var fixture = PluginFixture.start(folder);
        var config = fixture.plugin.getConfig();
        var horse = fixture.world.spawn(fixture.at(2, 0), Horse.class, null);
        var foal = fixture.world.spawn(fixture.at(4, 0), Horse.class, null);
        // With the default config the stored multiplier lands within 0.1 of 1.0.
        double multiplier = HorseSize.ensure(horse.getPersistentDataContainer(), config);
        assertEquals(1.0, multiplier, 0.1);
        // Copying gives the foal the same multiplier, so growth 0.5 yields exactly half of it.
        HorseSize.copy(horse.getPersistentDataContainer(), foal.getPersistentDataContainer(), config);
        HorseSize.apply(foal, 0.5, config);
        assertEquals(0.5 * multiplier, foal.getAttribute(Attribute.SCALE).getBaseValue(), 1e-12);
        HorseSize.applyWithoutGrowth(horse, config);
        assertEquals(multiplier, horse.getAttribute(Attribute.SCALE).getBaseValue());

        config.set("random-size-factor.factor", 5.0);
        var data = foal.getPersistentDataContainer();
        // A NaN draw in an empty container falls back to 1.0.
        assertEquals(1.0, HorseSize.ensure(new PersistentDataContainer(), config, () -> Double.NaN));
        data.set(BetterHorseKeys.RANDOM_SIZE_MULTIPLIER, PersistentDataType.DOUBLE, -1.0);
        // The stored -1 is replaced, and a draw of 0 with factor 5 gives 0.01.
        assertEquals(0.01, HorseSize.ensure(data, config, () -> 0.0), 1e-12);
        assertEquals(1.1, HorseSize.compose(Double.NaN, 1.1, true));
        var scale = foal.getAttribute(Attribute.SCALE);
        HorseSize.applyWithoutGrowth(foal, config);
        // The foal's data as left by the ensure call above produces a scale of 1/16.
        assertEquals(1 / 16.0, scale.getBaseValue());
        config.set("random-size-factor.enabled", false);
        HorseSize.applyWithoutGrowth(foal, config);
        // With random size off, the scale the plug-in set is reset to 1.0.
        assertEquals(1.0, scale.getBaseValue());
        config.set("random-size-factor.enabled", true);
        HorseSize.applyWithoutGrowth(foal, config);
        scale.setBaseValue(2.0);
        config.set("random-size-factor.enabled", false);
        HorseSize.applyWithoutGrowth(foal, config);
        // A scale changed after the plug-in last applied it (here 2.0) is left alone when random
        // size is turned off.
        assertEquals(2.0, scale.getBaseValue());
        fixture.close();
    }
}
