/*
 * Checks the mounted damage boost by firing an 8-damage entity-damage event from a player at a
 * horse, then reading the damage the plugin's listeners leave. A single test turns off one
 * condition at a time: the permission, a zero percentage, the enabled switch, an unsupported mount
 * and dismounting. Each of these leaves the damage at 8, while the full set of conditions raises
 * it.
 */
package me.talromex.betterhorses.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import me.talromex.betterhorses.PluginFixture;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MountedDamageBoostListenerTest {
    @TempDir
    Path folder;
    PluginFixture fixture;

    @AfterEach
    void close() {
        fixture.close();
    }

    /**
     * An AbstractHorse subtype that is not a Horse; riding it leaves the damage at 8, so only some
     * mount types get the boost.
     */
    public static class Pony extends AbstractHorse {
    }

    @Test
    void permittedRiderOfSupportedMountDealsBoostedDamageOnlyWhileEnabled() throws Exception {
        fixture = PluginFixture.start(folder, config -> {
            config.set("settings.mounted-damage-boost.enabled", true);
            config.set("settings.mounted-damage-boost.percentage", 25);
        });
        Player player = fixture.server.join("Rider");
        Horse horse = fixture.world.spawn(fixture.at(2, 0), Horse.class, null);
        Horse target = fixture.world.spawn(fixture.at(3, 0), Horse.class, null);
        FileConfiguration config = fixture.plugin.getConfig();
        horse.addPassenger(player);
        // With 25 percent, 8 gains 2, so a permitted rider on a horse deals 10.
        assertEquals(10, damage(player, target));

        player.setPermission("betterhorses.rider.damageboost", false);
        assertEquals(8, damage(player, target));
        player.setPermission("betterhorses.rider.damageboost", true);
        // The config object is changed in place with no reload, so the listener must read these
        // settings again on every hit.
        config.set("settings.mounted-damage-boost.percentage", 0);
        assertEquals(8, damage(player, target));
        config.set("settings.mounted-damage-boost.percentage", 25);
        config.set("settings.mounted-damage-boost.enabled", false);
        assertEquals(8, damage(player, target));
        config.set("settings.mounted-damage-boost.enabled", true);
        fixture.world.spawn(fixture.at(4, 0), Pony.class, null).addPassenger(player);
        assertEquals(8, damage(player, target));
        player.leaveVehicle();
        assertEquals(8, damage(player, target));
    }

    /**
     * Fires the event through the plugin manager so registered listeners can change it, then
     * returns whatever damage they left.
     */
    private double damage(Player player, Horse target) {
        EntityDamageByEntityEvent hit = new EntityDamageByEntityEvent(player, target, 8);
        fixture.server.getPluginManager().callEvent(hit);
        return hit.getDamage();
    }
}
