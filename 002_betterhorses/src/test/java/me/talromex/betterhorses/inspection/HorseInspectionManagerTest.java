package me.talromex.betterhorses.inspection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;

import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;

import me.talromex.betterhorses.PluginFixture;
import me.talromex.betterhorses.libs.kyori.adventure.text.Component;
import me.talromex.betterhorses.libs.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityEnterLoveModeEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HorseInspectionManagerTest {
    static final Component TEXT = Component.text("Speed", NamedTextColor.GOLD);
    @TempDir
    Path folder;
    PluginFixture fixture;
    int players;

    @AfterEach
    void close() {
        fixture.close();
    }

    HorseInspectionManager start(String key, Object value) throws Exception {
        fixture = PluginFixture.start(folder, config -> config.set(key, value));
        return fixture.listener(HorseInspectionManager.class);
    }

    Player join() {
        return fixture.server.join("P" + players++);
    }

    Horse horse(World world, double x, boolean tamed) {
        return world.spawn(new Location(world, x, 64, 0), Horse.class, h -> h.setTamed(tamed));
    }

    long displays() {
        return fixture.world.getEntities().stream().filter(TextDisplay.class::isInstance).count();
    }

    <T extends TextDisplay> T marked(Class<T> type) {
        return fixture.world.spawn(fixture.at(5, 5), type, display -> display.getPersistentDataContainer()
                .set(new NamespacedKey("betterhorses", "inspection_display"), PersistentDataType.BYTE, (byte) 1));
    }

    @Test
    void showsTheTextOnTheHorseToTheViewerAloneUntilItExpires() throws Exception {
        HorseInspectionManager manager = start("horse-inspection.duration-seconds", 2.51);
        Player viewer = join(), other = join();
        Horse horse = horse(fixture.world, 3, true);
        assertTrue(manager.show(viewer, horse, TEXT));
        TextDisplay display = (TextDisplay) horse.getPassengers().get(0);
        assertEquals("§6Speed", display.getText());
        assertTrue(viewer.canSee(display));
        assertFalse(other.canSee(display));
        fixture.server.tick(50);
        assertTrue(viewer.canSee(display));
        fixture.server.tick(1);
        assertFalse(viewer.canSee(display));
        assertEquals(0, displays());
    }
}
