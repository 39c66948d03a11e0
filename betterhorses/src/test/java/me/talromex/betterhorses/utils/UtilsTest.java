/*
 * Exercises the utility classes against the in-memory server: stat lookup order and health
 * projection, horse data validation, item serialization and its size limits, held-item
 * transactions and staged deliveries, automatic mounting and neutering, constant lookup under old
 * and new names, and action-bar text. Six tests start a PluginFixture in a temporary folder and
 * close it at the end. The stat lookup, validator, serialization and compat tests need no server.
 */
package me.talromex.betterhorses.utils;

import static me.talromex.betterhorses.api.BetterHorseKeys.*;
import static me.talromex.betterhorses.utils.AutomaticMounting.tryMount;
import static org.bukkit.Material.*;
import static org.bukkit.persistence.PersistentDataType.DOUBLE;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.List;

import me.talromex.betterhorses.PluginFixture;
import me.talromex.betterhorses.libs.kyori.adventure.text.Component;
import me.talromex.betterhorses.libs.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Camel;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {
    @TempDir
    Path folder;

    /**
     * Without stored values, speed and jump come from the spawned horse itself. Once HEALTH holds
     * 30, max health reads 30 and current health reads 22.5 rather than the live 15 just set.
     */
    @Test
    void statsReadStoredValuesBeforeAttributesAndProjectHealth() throws Exception {
        var fixture = PluginFixture.start(folder);
        var horse = fixture.world.spawn(fixture.at(2, 0), Horse.class, null);
        assertEquals(0.225, HorseStats.speed(horse));
        assertEquals(0.7, HorseStats.jump(horse));
        var data = horse.getPersistentDataContainer();
        data.set(HEALTH, DOUBLE, 30.0);
        horse.setHealth(15.0);
        assertEquals(30.0, HorseStats.maxHealth(horse));
        assertEquals(22.5, HorseStats.currentHealth(horse));
        // With no current health stored, the stored current health falls back to the stored
        // maximum, 30.
        assertEquals(30.0, HorseStats.storedCurrentHealth(data));
        // The next result, 15, equals 10 × 45 / 30, consistent with the stored current value being
        // rescaled from HEALTH to the BASE_HEALTH maximum.
        data.set(CURRENT_HEALTH, DOUBLE, 10.0);
        data.set(BASE_HEALTH, DOUBLE, 45.0);
        assertEquals(15.0, HorseStats.storedCurrentHealth(data));
        fixture.close();
    }

    @Test
    void statLookupTakesBaseThenPublicThenGivenKey() {
        var data = new PersistentDataContainer();
        data.set(UNDEAD_ORIGINAL_SPEED, DOUBLE, 0.3);
        assertEquals(0.3, HorseStats.stored(data, UNDEAD_ORIGINAL_SPEED));
        assertNull(HorseStats.stored(data, SPEED));
        data.set(SPEED, DOUBLE, 0.2);
        // Once SPEED is set, it wins over the given key UNDEAD_ORIGINAL_SPEED, even though that
        // key still holds 0.3.
        assertEquals(0.2, HorseStats.stored(data, UNDEAD_ORIGINAL_SPEED));
        // BASE_SPEED in turn outranks SPEED.
        data.set(BASE_SPEED, DOUBLE, 0.1);
        assertEquals(0.1, HorseStats.stored(data, SPEED));
        // A BASE_JUMP stored as an integer and a JUMP of 0.0 both go unused, so the lookup gives
        // null rather than 1 or 0.0.
        data.set(JUMP, DOUBLE, 0.0);
        data.set(BASE_JUMP, PersistentDataType.INTEGER, 1);
        assertNull(HorseStats.stored(data, JUMP));
        // A NaN current health projects to 0, and 40 is capped at the target maximum 30.
        assertEquals(0.0, HorseStats.projectHealth(Double.NaN, 20, 30));
        assertEquals(30.0, HorseStats.projectHealth(40, 20, 30));
    }

    @Test
    void validatorAcceptsOnlyCompleteLiveData() {
        assertTrue(HorseDataValidator.isValid(20, 20, 0.2, 0.7, "Female", 10));
        // The three failing rows share male and 1; apart from that, each changes one value from an
        // accepted set: 21 where 20 is given, none as the gender, or 11 as the last number where
        // 10 passes.
        assertFalse(HorseDataValidator.isValid(20, 21, 0.2, 0.7, "male", 1));
        assertFalse(HorseDataValidator.isValid(20, 20, 0.2, 0.7, "none", 1));
        assertFalse(HorseDataValidator.isValid(20, 20, 0.2, 0.7, "male", 11));
        // A float copy of 20.1 is slightly off the double 20.1 yet normalizes back to the exact
        // maximum 20.1. A value of 20.2 is a real difference and comes back as given.
        assertEquals(20.1, HorseDataValidator.normalizeCurrentHealth(20.1, (float) 20.1));
        assertEquals(20.2, HorseDataValidator.normalizeCurrentHealth(20.1, 20.2));
    }

    @Test
    void itemsSurviveARoundTripAndOtherPayloadsAreRefused() throws Exception {
        var saddle = new ItemStack(SADDLE, 2);
        var meta = saddle.getItemMeta();
        meta.getPersistentDataContainer().set(SPEED, DOUBLE, 0.3);
        saddle.setItemMeta(meta);
        assertEquals(saddle, ItemStackSerialization.deserialize(ItemStackSerialization.serialize(saddle)));
        // A payload written by plain Java object serialization is also accepted and gives back an
        // equal item.
        assertEquals(new ItemStack(LEAD), ItemStackSerialization.deserialize(objectStream(new ItemStack(LEAD))));
        refused("Invalid stored equipment payload", new byte[0]);
        // 8 << 20 | 1 is 8,388,609 bytes, one past 8 MiB, and it is refused with the same message
        // as an empty payload.
        refused("Invalid stored equipment payload", new byte[8 << 20 | 1]);
        // A well-formed object stream holding a String instead of an item fails, and the specific
        // reason is kept as the cause.
        assertEquals("Stored equipment is not an item",
                refused("Stored equipment could not be read", objectStream("lead")).getCause().getMessage());
        // Two bytes that are neither empty nor too large, but unreadable as a stream, get their
        // own message.
        refused("This server cannot read the stored equipment", new byte[] {1, 2});
        // A 9 MiB string in the item's data makes serialize itself refuse the item.
        meta.getPersistentDataContainer().set(GENDER, PersistentDataType.STRING, "x".repeat(9 << 20));
        saddle.setItemMeta(meta);
        assertEquals("Stored equipment is too large",
                assertThrows(IllegalArgumentException.class, () -> ItemStackSerialization.serialize(saddle)).getMessage());
    }

    @Test
    void transactionReplacesOnlyTheUnchangedHeldItem() throws Exception {
        // The nether world listed here is used at the end of the test to show that capture is
        // refused there.
        var fixture = PluginFixture.start(folder, config -> config.set("disabled-worlds", List.of("nether")));
        var player = fixture.server.join("Alex");
        var inventory = player.getInventory();
        inventory.setItemInMainHand(new ItemStack(SADDLE));
        var transaction = HorseItemTransaction.capture(fixture.plugin, player);
        assertTrue(transaction.replace(new ItemStack(LEAD)));
        assertEquals(LEAD, inventory.getItemInMainHand().getType());
        // The held item is now the lead, no longer the captured saddle, so a second replace is
        // refused.
        assertFalse(transaction.replace(new ItemStack(WHEAT)));

        transaction = HorseItemTransaction.capture(fixture.plugin, player);
        // Switching the held slot breaks the match. Back in slot 0 but in another world, the match
        // still fails.
        inventory.setHeldItemSlot(1);
        assertFalse(transaction.matches());
        inventory.setHeldItemSlot(0);
        player.teleport(new Location(fixture.server.createWorld("end", World.Environment.THE_END), 0, 64, 0));
        assertFalse(transaction.matches());
        player.teleport(new Location(fixture.server.createWorld("nether", World.Environment.NETHER), 0, 64, 0));
        // Capture gives null instead of a transaction when the player stands in a world listed
        // under disabled-worlds.
        assertNull(HorseItemTransaction.capture(fixture.plugin, player));
        fixture.close();
    }

    @Test
    void stagesIntoAnEmptySlotOrAHeldDrop() throws Exception {
        var fixture = PluginFixture.start(folder);
        var player = fixture.server.join("Alex");
        var inventory = player.getInventory();
        var wheat = new ItemStack(WHEAT);
        // With free space, the item goes straight into the first empty slot, 0, and rollback
        // empties that slot again.
        var delivery = HorseItemTransaction.stage(fixture.plugin, player, wheat);
        assertEquals(wheat, inventory.getItem(0));
        delivery.rollback();
        assertNull(inventory.getItem(0));

        // Filling every slot with stone forces the delivery to be dropped in the world instead.
        for (int i = 0; i < inventory.getSize(); i++) inventory.setItem(i, new ItemStack(STONE));
        delivery = HorseItemTransaction.stage(fixture.plugin, player, wheat);
        Item item = (Item) fixture.world.getEntities().stream().filter(Item.class::isInstance).findFirst().orElseThrow();
        assertEquals(wheat, item.getItemStack());
        // The drop is held back with a pickup delay of 40 until commit lowers it to 10, and
        // rollback still removes it after a commit.
        assertEquals(40, item.getPickupDelay());
        delivery.commit();
        assertEquals(10, item.getPickupDelay());
        delivery.rollback();
        assertFalse(item.isValid());
        fixture.close();
    }

    @Test
    void mountsAndNeutersAsTheRunningPluginSays() throws Exception {
        var fixture = PluginFixture.start(folder, config -> config.set("settings.allow-automatic-mounting", true));
        var player = fixture.server.join("Alex");
        var horse = fixture.world.spawn(fixture.at(2, 0), Horse.class, null);
        assertTrue(tryMount(player, horse));
        assertEquals(List.of(player), horse.getPassengers());
        player.leaveVehicle();
        // Neutering is on under the default configuration, and a reload that turns it off is seen
        // at once through the running plugin.
        assertTrue(NeuteringPolicy.isEnabled());
        fixture.reload(config -> config.set("horse-neutering.enabled", false));
        assertFalse(NeuteringPolicy.isEnabled());
        // An empty configuration counts as enabled, so neutering defaults to on.
        assertTrue(NeuteringPolicy.isEnabled(new YamlConfiguration()));
        fixture.close();
        // With the plugin closed, mounting is refused even though the player and horse are
        // unchanged.
        assertFalse(tryMount(player, horse));
    }

    @Test
    void mountingRefusesOnEachOfItsConditions() throws Exception {
        var fixture = PluginFixture.start(folder, config -> config.set("settings.allow-automatic-mounting", true));
        // The later steps change this config without a reload, and tryMount sees each change at
        // once.
        var config = fixture.plugin.getConfig();
        var player = fixture.server.join("Alex");
        var horse = fixture.world.spawn(fixture.at(2, 0), Horse.class, null);
        // Growth stage 6 blocks mounting under the default growth setting. Setting
        // mounts.horse.growth to false below is what lets this horse be mounted later.
        horse.getPersistentDataContainer().set(GROWTH_STAGE, PersistentDataType.INTEGER, 6);
        assertFalse(tryMount(player, horse));
        config.set("mounts.horse.growth", false);
        config.set("mounts.camel.enabled", false);
        assertFalse(tryMount(player, fixture.world.spawn(fixture.at(4, 0), Camel.class, null)));
        player.setSneaking(true);
        assertFalse(tryMount(player, horse));
        player.setSneaking(false);
        // Each permission is revoked alone and restored before the next, so each refusal comes
        // from that one permission.
        for (String permission : List.of("betterhorses.mount", "betterhorses.automaticmounting")) {
            player.setPermission(permission, false);
            assertFalse(tryMount(player, horse));
            player.setPermission(permission, true);
        }
        horse.setAdult(false);
        assertFalse(tryMount(player, horse));
        horse.setAdult(true);
        var other = fixture.server.join("Sam");
        assertTrue(tryMount(other, horse));
        // The horse already carries Sam, so Alex is refused.
        assertFalse(tryMount(player, horse));
        other.teleport(new Location(fixture.server.createWorld("end", World.Environment.THE_END), 0, 64, 0));
        // After teleporting to the end, Sam is refused for the horse left in the first world.
        assertFalse(tryMount(other, horse));
        config.set("disabled-worlds", List.of("world"));
        assertFalse(tryMount(player, horse));
        config.set("disabled-worlds", List.of());
        config.set("settings.allow-automatic-mounting", false);
        assertFalse(tryMount(player, horse));
        config.set("settings.allow-automatic-mounting", true);
        horse.remove();
        // A removed horse is refused even with every other condition restored.
        assertFalse(tryMount(player, horse));
        fixture.close();
    }

    @Test
    void compatFindsConstantsUnderOldAndNewNamesAndMaximumDamage() {
        // A lower-case old name with a space still resolves. Names are tried in order, so the
        // unknown VILLAGER_HAPPY falls through to heart.
        assertEquals(Particle.SMOKE, RuntimeCompat.particle("smoke normal"));
        assertEquals(Particle.HEART, RuntimeCompat.particle("VILLAGER_HAPPY", "heart"));
        // A name that matches no constant throws rather than giving null.
        assertThrows(IllegalArgumentException.class, () -> RuntimeCompat.particle("happy villager"));
        assertEquals(PotionEffectType.JUMP_BOOST, RuntimeCompat.potion("JUMP", "jump boost"));
        assertEquals(Enchantment.UNBREAKING, RuntimeCompat.enchantment("durability", "unbreaking"));
        var meta = new ItemStack(SHEARS).getItemMeta();
        // With no max damage in the meta, the material's durability, 238 for shears, is used. A
        // set value overrides it, and a negative one gives 0.
        assertEquals(238, RuntimeCompat.maximumDamage(meta, SHEARS));
        meta.setMaxDamage(100);
        assertEquals(100, RuntimeCompat.maximumDamage(meta, SHEARS));
        meta.setMaxDamage(-5);
        assertEquals(0, RuntimeCompat.maximumDamage(meta, SHEARS));
    }

    @Test
    void actionBarShowsTheComponentsText() throws Exception {
        var fixture = PluginFixture.start(folder);
        var player = fixture.server.join("Alex");
        // Only the plain text of both parts reaches the action bar, joined and without the gold
        // colour.
        ActionBarSender.send(player, Component.text("Speed: ", NamedTextColor.GOLD).append(Component.text("12")));
        assertEquals("Speed: 12", player.getActionBar());
        fixture.close();
    }

    /**
     * Asserts that deserialize throws IllegalArgumentException with exactly this message, and
     * returns the exception so callers can check its cause.
     */
    private static IllegalArgumentException refused(String message, byte[] payload) {
        var failure = assertThrows(IllegalArgumentException.class, () -> ItemStackSerialization.deserialize(payload));
        assertEquals(message, failure.getMessage());
        return failure;
    }

    /**
     * Builds a payload by plain Java serialization of any object, for inputs that
     * ItemStackSerialization did not produce.
     */
    private static byte[] objectStream(Object value) throws Exception {
        var bytes = new ByteArrayOutputStream();
        try (var output = new ObjectOutputStream(bytes)) {
            output.writeObject(value);
        }
        return bytes.toByteArray();
    }
}
