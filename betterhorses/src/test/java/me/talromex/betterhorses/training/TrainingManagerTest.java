/*
 * Tests how TrainingManager recalculates horse attributes from training units on top of recorded
 * base values, and how BetterHorsesAPI.normalizeStoredStats rewrites the stats stored on an item.
 * Bonuses are applied to the recorded base each time, so repeating a calculation changes nothing.
 * Current health is scaled to keep its share of max health. The tests also check the config
 * switches and percent cap that remove or limit bonuses.
 */
package me.talromex.betterhorses.training;

import static me.talromex.betterhorses.api.BetterHorseKeys.*;
import static org.bukkit.persistence.PersistentDataType.DOUBLE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import me.talromex.betterhorses.PluginFixture;
import me.talromex.betterhorses.api.BetterHorsesAPI;

import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Horse;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrainingManagerTest {
    @TempDir
    Path folder;

    @Test
    void bonusesFollowUnitsCapsAndSwitchesOverARecordedBase() throws Exception {
        try (PluginFixture fixture = PluginFixture.start(folder)) {
            Horse horse = fixture.world.spawn(fixture.at(0, 0), Horse.class, spawned -> {
                spawned.setHealth(10);
                spawned.getPersistentDataContainer().set(TRAINING_FEEDING_UNITS, DOUBLE, 1000.0);
                spawned.getPersistentDataContainer().set(TRAINING_BRUSHING_UNITS, DOUBLE, 5000.0);
            });
            PersistentDataContainer data = horse.getPersistentDataContainer();
            // Both runs give the same stats, so the bonus is worked out from the recorded base
            // each time rather than piling up.
            for (int i = 0; i < 2; i++) {
                TrainingManager.recalculateAndApplyBonuses(horse);
                // 1000 feeding units raise max health from 20 to 22, and current health goes from
                // 10 to 11 to keep its half. 5000 brushing units raise jump from 0.7 to 0.84.
                assertStats(horse, 22, 11, 0.225, 0.84);
            }
            // The bonused values come first, then the base values recorded from the unmodified
            // horse.
            assertArrayEquals(new double[] {22, 0.225, 0.84, 20, 0.225, 0.7}, Stream.of(HEALTH, SPEED, JUMP, BASE_HEALTH,
                    BASE_SPEED, BASE_JUMP).mapToDouble(key -> data.get(key, DOUBLE)).toArray(), 1e-9);

            // With feeding off, max health returns to 20 and current health to 10, while the
            // brushing bonus on jump stays.
            fixture.plugin.getConfig().set("training.feeding.enabled", false);
            TrainingManager.recalculateAndApplyBonuses(horse);
            assertStats(horse, 20, 10, 0.225, 0.84);
            // With training off, added riding units are still stored, but no bonus applies and
            // jump falls back to its base of 0.7.
            fixture.plugin.getConfig().set("training.enabled", false);
            TrainingManager.addRidingUnits(horse, 1000);
            assertStats(horse, 20, 10, 0.225, 0.7);
            assertEquals(1000, data.get(TRAINING_RIDING_UNITS, DOUBLE));
        }
    }

    @Test
    void storedItemStatsAreNormalizedOnlyWhenTheyChange() throws Exception {
        try (PluginFixture fixture = PluginFixture.start(folder)) {
            ItemStack item = new ItemStack(Material.SADDLE);
            ItemMeta meta = item.getItemMeta();
            // 1000 feeding units take stored health from 20 to 22 and current health from 10 to
            // 11. No riding units are stored, so speed keeps its 0.3.
            Map.of(BASE_HEALTH, 20.0, HEALTH, 20.0, CURRENT_HEALTH, 10.0, TRAINING_FEEDING_UNITS, 1000.0, SPEED, 0.3)
                    .forEach((key, value) -> meta.getPersistentDataContainer().set(key, DOUBLE, value));
            item.setItemMeta(meta);

            assertTrue(BetterHorsesAPI.normalizeStoredStats(item, null));
            PersistentDataContainer data = item.getItemMeta().getPersistentDataContainer();
            assertEquals(22, data.get(HEALTH, DOUBLE), 1e-9);
            assertEquals(11, data.get(CURRENT_HEALTH, DOUBLE), 1e-9);
            assertEquals(0.3, data.get(SPEED, DOUBLE));
            ItemStack copy = item.clone();
            // A second pass finds nothing to change, so it returns false and leaves the item equal
            // to its copy.
            assertFalse(BetterHorsesAPI.normalizeStoredStats(item, null));
            assertEquals(copy, item);
            // A saddle with no stored stats is left alone and reports false.
            assertFalse(BetterHorsesAPI.normalizeStoredStats(new ItemStack(Material.SADDLE), null));

            // A 5 percent cap limits the feeding bonus, so health becomes 21 and current health
            // 10.5.
            fixture.plugin.getConfig().set("training.feeding.max-percent", 5);
            assertTrue(BetterHorsesAPI.normalizeStoredStats(item, null));
            data = item.getItemMeta().getPersistentDataContainer();
            assertEquals(21, data.get(HEALTH, DOUBLE), 1e-9);
            assertEquals(10.5, data.get(CURRENT_HEALTH, DOUBLE), 1e-9);
        }
    }

    /**
     * Values are checked in the order max health, current health, speed, jump strength.
     */
    private static void assertStats(Horse horse, double... expected) {
        assertArrayEquals(expected, new double[] {horse.getAttribute(Attribute.MAX_HEALTH).getBaseValue(), horse.getHealth(),
                horse.getAttribute(Attribute.MOVEMENT_SPEED).getBaseValue(), horse.getAttribute(Attribute.JUMP_STRENGTH).getBaseValue()}, 1e-9);
    }
}
