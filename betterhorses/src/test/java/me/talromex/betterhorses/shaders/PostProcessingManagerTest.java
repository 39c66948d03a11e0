/*
 * Drives PostProcessingManager through the plugin fixture. Rules under postprocessing-shaders map
 * player, mount, world and placeholder conditions to effect keys in the "bh" namespace, and the
 * matching keys are added to the player's post effects on a later tick. The tests follow effects
 * through state changes, quitting, reloads, an old server version, bad rules and a failing effects
 * API. Across these, only the manager's own keys are removed and one update is flushed each time.
 * The last test pins down the tick timing of the frozen and on-fire conditions.
 */
package me.talromex.betterhorses.shaders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;
import me.talromex.betterhorses.PluginFixture;
import me.talromex.betterhorses.api.BetterHorseKeys;

import net.kyori.adventure.key.Key;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Player;
import org.bukkit.entity.Player.PostEffects;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PostProcessingManagerTest {
    @TempDir
    Path folder;
    final List<String> log = new ArrayList<>();

    /** Shaders on with the given "path=shader" rules; the plug-in's log is kept. */
    PluginFixture start(String rules) throws Exception {
        PluginFixture fixture = PluginFixture.start(folder, config -> {
            config.set("postprocessing-shaders.enabled", true);
            config.set("postprocessing-shaders.default-namespace", "bh");
            for (String rule : rules.split(" ")) {
                config.set("postprocessing-shaders.rules." + rule.split("=")[0], rule.split("=")[1]);
            }
        });
        // The filter records every message, and since List.add returns true the records still pass
        // through to the logger.
        fixture.plugin.getLogger().setFilter(record -> log.add(record.getMessage()));
        return fixture;
    }

    /**
     * Strips the "bh:" namespace and sorts the keys so assertions can compare one stable string.
     */
    static String effects(Player player) {
        return player.postEffects().values().stream().map(key -> key.asString().replace("bh:", "")).sorted().toList()
                .toString();
    }

    /**
     * The shader listener is registered only while the manager is active, so this tells active
     * from deactivated.
     */
    static boolean listening(PluginFixture fixture) {
        return HandlerList.getRegisteredListeners(fixture.plugin).stream()
                .anyMatch(handler -> handler.getListener() instanceof ShaderEventListener);
    }

    @Test
    void joinedPlayerGetsTheMatchingEffectsWhichFollowEventsAndLeaveOnQuit() throws Exception {
        // The placeholder gives " Calm " only while sneaking, and the "calm" rule still matches
        // it, so values are trimmed and compared without case.
        PlaceholderAPI.register("bh5_mood", player -> player.isSneaking() ? " Calm " : "angry");
        PluginFixture fixture = start("default=base unmounted=walk sneaking=sneak sprinting=sprint swimming=swim"
                + " gliding=glide flying=fly on_fire=fire frozen=cold mounted.gender.female=mare mounted.gender.male=stud"
                + " mount-type.horses=horse traited.fast=fast traited.slow=slow owner.self=mine growth.baby=foal"
                + " neutered.yes=cut world.world=here biome.plains=plains weather.rain=rain weather.thunder=storm"
                + " environment.normal=normal game-mode.creative=creative permission.vip=vip"
                + " placeholder.%bh5_mood%.calm=calm biome.snowy_taiga=taiga");
        fixture.world.setStorm(true);
        Player player = fixture.server.join("Alex");
        // This key is added by hand, not by the manager, so it survives quit and deactivation.
        player.postEffects().add(Key.key("bh:base"));
        player.setSneaking(true);
        player.setSprinting(true);
        player.setSwimming(true);
        player.setGliding(true);
        player.setFlying(true);
        player.setFireTicks(100);
        player.setFreezeTicks(140);
        player.setGameMode(GameMode.CREATIVE);
        player.setPermission("vip", true);
        Horse horse = fixture.world.spawn(fixture.at(0, 0), Horse.class, spawned -> {
            PersistentDataContainer data = spawned.getPersistentDataContainer();
            data.set(BetterHorseKeys.GENDER, PersistentDataType.STRING, "female");
            data.set(BetterHorseKeys.TRAIT, PersistentDataType.STRING, "Fast");
            data.set(BetterHorseKeys.OWNER, PersistentDataType.STRING, player.getUniqueId().toString());
            data.set(BetterHorseKeys.GROWTH_STAGE, PersistentDataType.INTEGER, 4);
            data.set(BetterHorseKeys.NEUTERED, PersistentDataType.BYTE, (byte) 1);
        });
        horse.addPassenger(player);
        // Nothing is applied yet, because the manager updates effects on the next tick.
        assertEquals("[base]", effects(player));
        fixture.server.tick(1);
        // Growth stage 4 matches "baby", the neutered byte 1 matches "yes" and the trait "Fast"
        // matches "fast". The storm flag gives "rain".
        assertEquals("[base, calm, cold, creative, cut, fast, fire, fly, foal, glide, here, horse, mare, mine,"
                + " normal, plains, rain, sneak, sprint, swim, vip]", effects(player));

        // After dismounting, "walk" replaces every mount-based key. Sneaking ends, dropping
        // "sneak" and "calm", and the new block's biome gives "taiga". Thunder turns "rain" into
        // "storm".
        horse.removePassenger(player);
        player.setSneaking(false);
        fixture.server.getPluginManager().callEvent(new PlayerToggleSneakEvent(player, false));
        fixture.world.getBlockAt(3, 64, 0).setBiome(Biome.SNOWY_TAIGA);
        player.move(new Location(fixture.world, 3.5, 64, 0.5));
        fixture.world.setThundering(true);
        fixture.server.tick(2);
        assertEquals("[base, creative, fire, fly, glide, here, normal, sprint, storm, swim, taiga, vip, walk]",
                effects(player));

        // Quitting removes the manager's keys and flushes exactly one more update.
        int flushes = player.postEffects().updates();
        fixture.server.quit(player);
        assertEquals("[base]", effects(player));
        assertEquals(flushes + 1, player.postEffects().updates());
        fixture.close();
    }

    @Test
    void thunderWithoutRainFlightEndedByGameModeAndDottedPermissionNodesAreFollowed() throws Exception {
        // Thunder is set without a storm, so "weather.dry" matches and "weather.thunder" doesn't.
        PluginFixture fixture = start("flying=fly weather.thunder=storm weather.dry=dry");
        Player player = fixture.server.join("Alex");
        player.setFlying(true);
        fixture.world.setThundering(true);
        fixture.server.tick(2);
        assertEquals("[dry, fly]", effects(player));

        // The game-mode change event makes the manager look again, so ending flight drops "fly"
        // one tick later.
        fixture.server.getPluginManager().callEvent(new PlayerGameModeChangeEvent(player, GameMode.SURVIVAL));
        player.setFlying(false);
        fixture.server.tick(1);
        assertEquals("[dry]", effects(player));

        player.setPermission("bh.vip", true);
        // The config is written as YAML so that "bh.vip" stays one key with a dot in it, rather
        // than being read as a nested path.
        Files.writeString(fixture.plugin.getDataFolder().toPath().resolve("config.yml"), """
                postprocessing-shaders:
                  enabled: true
                  default-namespace: bh
                  rules:
                    permission:
                      bh.vip: vip
                """);
        fixture.server.dispatchCommand(fixture.server.getConsoleSender(), "horse reload");
        fixture.server.tick(1);
        assertEquals("[vip]", effects(player));
        fixture.close();
    }

    @Test
    void inactiveServersBadRulesAndApiFailuresRemoveOnlyOwnEffects() throws Exception {
        PluginFixture fixture = start("default=base sneaking=sneak");
        Player player = fixture.server.join("Alex");
        fixture.server.tick(1);
        assertEquals("[base]", effects(player));

        // An old server version makes the reload log one "inactive" line, unregister the listener
        // and clear effects with a single update.
        fixture.server.setBukkitVersion("1.21.11-R0.1-SNAPSHOT");
        log.clear();
        fixture.reload(config -> { });
        assertTrue(log.size() == 1 && log.get(0).startsWith("Postprocessing shaders are inactive"), log::toString);
        assertFalse(listening(fixture));
        fixture.server.tick(1);
        assertEquals("[]", effects(player));
        assertEquals(1, player.postEffects().updates());

        fixture.server.setBukkitVersion("26.3.1");
        log.clear();
        fixture.reload(config -> {
            // A list under "weather" and a key with a space are reported together in one warning.
            // The remaining rules still apply, and the listener is registered again.
            config.set("postprocessing-shaders.rules.weather", List.of("rain"));
            config.set("postprocessing-shaders.rules.gliding", "Bad Key");
        });
        assertEquals(List.of("[Shaders] Ignored invalid postprocessing shader configuration: rules/weather: condition"
                + " requires a map of values; rules/gliding: invalid shader resource key 'Bad Key'"), log);
        assertTrue(listening(fixture));
        fixture.server.tick(1);
        assertEquals("[base]", effects(player));

        // An add that throws makes the manager log "deactivated" and unregister. It also clears
        // the other player's keys, bringing the update count to 2.
        PostEffects failing = new PostEffects() {
            public boolean add(Key key) { throw new IllegalStateException(); }
        };
        Player broken = new Player(fixture.server, "Broken") {
            public PostEffects postEffects() { return failing; }
        };
        broken.setLocation(fixture.at(0, 0));
        fixture.listener(PostProcessingManager.class).requestUpdate(broken);
        fixture.server.tick(2);
        assertTrue(log.get(1).contains("deactivated"));
        assertFalse(listening(fixture));
        assertEquals("[]", effects(player));
        assertEquals(2, player.postEffects().updates());

        // Reloading after deactivation and then closing flushes one more update, to 3, and adds no
        // keys.
        fixture.reload(config -> { });
        fixture.server.tick(1);
        fixture.close();
        assertEquals("[]", effects(player));
        assertEquals(3, player.postEffects().updates());
    }

    @Test
    void snowContactFreezesCombustionBurnsAndFireAndThawEndAtThePlannedTicks() throws Exception {
        PluginFixture fixture = start("on_fire=fire frozen=cold");
        Player player = fixture.server.join("Alex");
        fixture.server.tick(1);
        // The player stands at this position, so the block turned to powder snow here is what the
        // player touches.
        fixture.world.getBlockAt(0, 64, 0).setType(Material.POWDER_SNOW);
        // "cold" appears on the 142nd tick after the snow is placed, not before.
        fixture.server.tick(141);
        assertEquals("[]", effects(player));
        fixture.server.tick(1);
        assertEquals("[cold]", effects(player));

        // The teleport out of the snow leaves "cold" for 3 more ticks. The 20 fire ticks keep
        // "fire" until 23 ticks after they are set.
        player.setFireTicks(20);
        player.teleport(fixture.at(5, 5));
        fixture.server.tick(3);
        assertEquals("[cold, fire]", effects(player));
        fixture.server.tick(1);
        assertEquals("[fire]", effects(player));
        fixture.server.tick(18);
        assertEquals("[fire]", effects(player));
        fixture.server.tick(1);
        assertEquals("[]", effects(player));

        player.move(fixture.at(0, 0));
        fixture.server.tick(143);
        assertEquals("[cold]", effects(player));
        // Leaving the snow a second time drops "cold" within 4 ticks.
        player.move(fixture.at(5, 5));
        fixture.server.tick(4);
        assertEquals("[]", effects(player));
        // combust(1) shows "fire" on the next tick, and it is gone 23 ticks after the call.
        player.combust(1);
        fixture.server.tick(1);
        assertEquals("[fire]", effects(player));
        fixture.server.tick(22);
        assertEquals("[]", effects(player));
        player.move(fixture.at(0, 0));
        fixture.server.tick(143);
        assertEquals("[cold]", effects(player));
        fixture.close();
    }
}
