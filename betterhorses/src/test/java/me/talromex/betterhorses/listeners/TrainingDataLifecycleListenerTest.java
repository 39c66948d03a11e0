/*
 * Tests how the plugin keeps horse attributes and stored item stats in step with training units.
 * Horses entering a world are reconciled one scheduler tick after the add event, and items a
 * player can see are normalized when an inventory opens. Plugin start and config reload sweep both
 * players and horses. The tests also check that repeated events for one horse share a single
 * queued task, that dead horses are skipped, that nothing is scheduled after shutdown, and that a
 * slot changed while queued keeps its new contents.
 */
package me.talromex.betterhorses.listeners;

import static me.talromex.betterhorses.api.BetterHorseKeys.*;
import static org.bukkit.attribute.Attribute.MOVEMENT_SPEED;
import static org.bukkit.attribute.Attribute.STEP_HEIGHT;
import static org.bukkit.persistence.PersistentDataType.DOUBLE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;

import me.talromex.betterhorses.PluginFixture;
import me.talromex.betterhorses.traits.OwnedPotionEffects;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrainingDataLifecycleListenerTest {
    @TempDir
    Path folder;

    @Test
    void arrivingHorseIsReconciledOneTickLater() throws Exception {
        try (PluginFixture fixture = PluginFixture.start(folder)) {
            Horse horse = trained(fixture);
            // Step height is raised before the tick so the test can see reconciliation put it back
            // to 1.
            horse.getAttribute(STEP_HEIGHT).setBaseValue(2);
            OwnedPotionEffects.apply(horse, PotionEffectType.SPEED, 100);
            // Speed is unchanged right after the spawn, so reconciliation waits for the next tick
            // instead of running inside the add event.
            assertEquals(0.225, horse.getAttribute(MOVEMENT_SPEED).getBaseValue());
            fixture.server.tick(1);
            // 500 riding units give a 5 percent bonus over the base 0.225; later checks show 1000
            // giving 10 and 1500 giving 15 percent.
            assertEquals(0.225 * 1.05, horse.getAttribute(MOVEMENT_SPEED).getBaseValue(), 1e-9);
            assertEquals(1, horse.getAttribute(STEP_HEIGHT).getBaseValue());
            // After the tick, the speed effect applied earlier is still there after
            // OwnedPotionEffects.clear.
            OwnedPotionEffects.clear(horse, PotionEffectType.SPEED);
            assertNotNull(horse.getPotionEffect(PotionEffectType.SPEED));

            // With a rider on it, the horse is reloaded through a chunk unload and load. It picks
            // up the new 1000-unit speed, but the raised step height of 2 is left alone.
            horse.addPassenger(fixture.server.join("Alex"));
            horse.getAttribute(STEP_HEIGHT).setBaseValue(2);
            horse.getPersistentDataContainer().set(TRAINING_RIDING_UNITS, DOUBLE, 1000.0);
            Chunk chunk = horse.getLocation().getChunk();
            chunk.unload();
            chunk.load();
            fixture.server.tick(1);
            assertEquals(0.225 * 1.1, horse.getAttribute(MOVEMENT_SPEED).getBaseValue(), 1e-9);
            assertEquals(2, horse.getAttribute(STEP_HEIGHT).getBaseValue());
        }
    }

    @Test
    void eventsForOneHorseCollapseDeadHorsesAreSkippedAndNothingRunsAfterShutdown() throws Exception {
        try (PluginFixture fixture = PluginFixture.start(folder)) {
            // Warm-up ticks flush start-up work, so the pending count below only reflects what
            // onAdded queues.
            fixture.server.tick(5);
            TrainingDataLifecycleListener listener = fixture.listener(TrainingDataLifecycleListener.class);
            Horse dead = trained(fixture);
            int pending = fixture.server.getScheduler().getPendingTasks().size();
            // The spawn has already queued this horse, so a second add event for it adds no task.
            listener.onAdded(new EntityAddToWorldEvent(dead));
            assertEquals(pending, fixture.server.getScheduler().getPendingTasks().size());
            // The horse dies before its queued task runs, so no base speed is ever recorded on it.
            dead.setHealth(0);
            fixture.server.tick(1);
            assertFalse(dead.getPersistentDataContainer().has(BASE_SPEED));

            // Once the plugin is closed, start, onAdded and onJoin must all leave the scheduler
            // empty.
            fixture.close();
            listener.start();
            listener.onAdded(new EntityAddToWorldEvent(dead));
            listener.onJoin(new PlayerJoinEvent(fixture.server.join("Alex")));
            assertTrue(fixture.server.getScheduler().getPendingTasks().isEmpty());
        }
    }

    @Test
    void itemsInViewAreNormalizedWhenAPlayerOpensAnInventory() throws Exception {
        // The nether is listed as a disabled world, so inventories located there are left
        // unnormalized.
        try (PluginFixture fixture = PluginFixture.start(folder, config -> config.set("disabled-worlds", List.of("nether")))) {
            Player player = fixture.server.join("Alex");
            fixture.server.tick(1);
            // Only the right half of the double chest holds a stored item. It is normalized along
            // with the player's slot 7 and the cursor.
            Inventory right = new Inventory(InventoryType.CHEST, 27, fixture.at(6, 5));
            right.setItem(3, stored());
            player.getInventory().setItem(7, stored());
            player.setItemOnCursor(stored());
            player.openInventory(new DoubleChestInventory(new Inventory(InventoryType.CHEST, 27, fixture.at(5, 5)), right));
            fixture.server.tick(1);
            for (ItemStack item : List.of(right.getItem(3), player.getInventory().getItem(7), player.getItemOnCursor())) {
                // 0.2 stored speed with 500 riding units becomes 0.2 × 1.05 = 0.21.
                assertEquals(0.21, speed(item), 1e-9);
            }
            World nether = fixture.server.createWorld("nether", World.Environment.NETHER);
            Inventory elsewhere = new Inventory(InventoryType.CHEST, 27, new Location(nether, 0, 64, 0));
            elsewhere.setItem(0, stored());
            player.openInventory(elsewhere);
            fixture.server.tick(1);
            // The chest sits in the disabled nether world, so the stored 0.2 is kept exactly.
            assertEquals(0.2, speed(elsewhere.getItem(0)));
        }
    }

    @Test
    void startAndReloadSweepPlayersAndHorsesOnce() throws Exception {
        try (PluginFixture fixture = PluginFixture.start(folder)) {
            Player player = fixture.server.join("Alex");
            Horse horse = fixture.world.spawn(fixture.at(0, 0), Horse.class, null);
            fixture.server.tick(5);
            player.getInventory().setItem(0, stored());
            horse.getPersistentDataContainer().set(TRAINING_RIDING_UNITS, DOUBLE, 500.0);
            fixture.reload(config -> { });
            // Reload has already queued a sweep, so calling onConfigurationReload again adds no
            // task.
            int pending = fixture.server.getScheduler().getPendingTasks().size();
            fixture.listener(TrainingDataLifecycleListener.class).onConfigurationReload();
            assertEquals(pending, fixture.server.getScheduler().getPendingTasks().size());
            fixture.server.tick(3);
            assertEquals(0.21, speed(player.getInventory().getItem(0)), 1e-9);
            assertEquals(0.225 * 1.05, horse.getAttribute(MOVEMENT_SPEED).getBaseValue(), 1e-9);

            // The horse below is spawned while the plugin is closed, so no add handling sees it.
            // Re-enabling the plugin sweeps it and gives 1500 units, or 15 percent.
            fixture.close();
            Horse before = fixture.world.spawn(fixture.at(300, 300), Horse.class,
                    spawned -> spawned.getPersistentDataContainer().set(TRAINING_RIDING_UNITS, DOUBLE, 1500.0));
            fixture.server.getPluginManager().enablePlugin(fixture.plugin);
            fixture.server.tick(3);
            assertEquals(0.225 * 1.15, before.getAttribute(MOVEMENT_SPEED).getBaseValue(), 1e-9);
        }
    }

    @Test
    void aSlotChangedMeanwhileIsNotOverwritten() throws Exception {
        try (PluginFixture fixture = PluginFixture.start(folder)) {
            Player player = fixture.server.join("Alex");
            fixture.server.tick(5);
            // This normalizer replaces the inventory slot when given wheat and the cursor when
            // given a saddle, then changes the item's amount. The checks show that the listener
            // doesn't write its own copy back over a slot that changed in the meantime.
            TrainingDataLifecycleListener listener = new TrainingDataLifecycleListener(fixture.plugin, (item, owner) -> {
                if (item.getType() == Material.WHEAT) owner.getInventory().setItem(0, new ItemStack(Material.STONE));
                if (item.getType() == Material.SADDLE) owner.setItemOnCursor(new ItemStack(Material.LEAD));
                item.setAmount(9);
                return true;
            });
            player.getInventory().setItem(0, new ItemStack(Material.WHEAT));
            player.setItemOnCursor(new ItemStack(Material.SADDLE));
            listener.start();
            // The held-item event queues this player's items for the next tick's pass.
            listener.onHeld(new PlayerItemHeldEvent(player, 0, 1));
            fixture.server.tick(1);
            listener.shutdown();
            assertEquals(new ItemStack(Material.STONE), player.getInventory().getItem(0));
            assertEquals(new ItemStack(Material.LEAD), player.getItemOnCursor());
        }
    }

    /**
     * Riding units are set inside the spawn callback, so the horse already carries 500 of them
     * when it enters the world.
     */
    private static Horse trained(PluginFixture fixture) {
        return fixture.world.spawn(fixture.at(0, 0), Horse.class,
                horse -> horse.getPersistentDataContainer().set(TRAINING_RIDING_UNITS, DOUBLE, 500.0));
    }

    /**
     * A saddle storing base speed and speed of 0.2 with 500 riding units, which normalizes to
     * 0.21.
     */
    private static ItemStack stored() {
        ItemStack item = new ItemStack(Material.SADDLE);
        ItemMeta meta = item.getItemMeta();
        var data = meta.getPersistentDataContainer();
        data.set(BASE_SPEED, DOUBLE, 0.2);
        data.set(SPEED, DOUBLE, 0.2);
        data.set(TRAINING_RIDING_UNITS, DOUBLE, 500.0);
        item.setItemMeta(meta);
        return item;
    }

    private static double speed(ItemStack item) {
        return item.getItemMeta().getPersistentDataContainer().get(SPEED, DOUBLE);
    }
}
