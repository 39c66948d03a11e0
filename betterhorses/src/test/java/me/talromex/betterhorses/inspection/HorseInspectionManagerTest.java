/*
 * Tests HorseInspectionManager as found among the plug-in's registered listeners. It checks that a
 * display shown on a horse can be seen only by its viewer and expires on time. It also checks the
 * refusal cases, one display per viewer, each event that closes a display, and the sweep of marked
 * displays left behind. The helpers build a fixture with one changed setting, join players with
 * unique names, spawn horses and count text displays in the main world. Each test closes its
 * fixture afterwards.
 */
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
    /**
     * Gold colour is why the display's legacy text reads "§6Speed".
     */
    static final Component TEXT = Component.text("Speed", NamedTextColor.GOLD);
    @TempDir
    Path folder;
    PluginFixture fixture;
    /**
     * A counter that gives each joined player a unique name, P0, P1 and so on.
     */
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
        // Spawns a display carrying the betterhorses:inspection_display byte but owned by no
        // manager entry, so the sweep test has a marked leftover to find.
        return fixture.world.spawn(fixture.at(5, 5), type, display -> display.getPersistentDataContainer()
                .set(new NamespacedKey("betterhorses", "inspection_display"), PersistentDataType.BYTE, (byte) 1));
    }

    @Test
    void showsTheTextOnTheHorseToTheViewerAloneUntilItExpires() throws Exception {
        // 2.51 s is 50.2 ticks. The display is still visible after 50 ticks and gone after the
        // 51st, so part of a tick counts as a whole one.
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

    @Test
    void clampsRangeAndDuration() throws Exception {
        // With range set to 100, a horse at x = 65 is refused and one at 64 accepted, so the range
        // is capped at 64. The display's own view range is expected to be 1.
        HorseInspectionManager manager = start("horse-inspection.view-range", 100);
        // Duration 0 is set straight on the live config, and the display is gone after a single
        // tick.
        fixture.plugin.getConfig().set("horse-inspection.duration-seconds", 0);
        Player viewer = join();
        assertFalse(manager.show(viewer, horse(fixture.world, 65, true), TEXT));
        Horse horse = horse(fixture.world, 64, true);
        assertTrue(manager.show(viewer, horse, TEXT));
        assertEquals(1F, ((TextDisplay) horse.getPassengers().get(0)).getViewRange());
        fixture.server.tick(1);
        assertEquals(0, displays());
    }

    @Test
    void refusesAndSpawnsNothing() throws Exception {
        // Each refused show must spawn nothing. The cases are: inspection off, an untamed horse
        // under the default only-tamed rule, a horse at x = 17 under the default range, another
        // world, a dead or offline viewer, a horse in love mode, a killed horse, a disabled world,
        // and a manager after shutdown.
        HorseInspectionManager manager = start("horse-inspection.enabled", false);
        FileConfiguration config = fixture.plugin.getConfig();
        Player viewer = join(), dead = join(), offline = join();
        Horse horse = horse(fixture.world, 3, true), inLove = horse(fixture.world, 3, true);
        Horse killed = horse(fixture.world, 3, true);
        assertFalse(manager.show(viewer, horse, TEXT));
        config.set("horse-inspection.enabled", true);
        assertFalse(manager.show(viewer, horse(fixture.world, 3, false), TEXT));
        assertFalse(manager.show(viewer, horse(fixture.world, 17, true), TEXT));
        assertFalse(manager.show(viewer, horse(fixture.server.createWorld("other", World.Environment.NETHER), 0, true), TEXT));
        inLove.setLoveMode(true);
        killed.setHealth(0);
        dead.setHealth(0);
        offline.setOnline(false);
        for (Player player : List.of(dead, offline)) {
            assertFalse(manager.show(player, horse, TEXT));
        }
        for (Horse refused : List.of(inLove, killed)) {
            assertFalse(manager.show(viewer, refused, TEXT));
        }
        config.set("disabled-worlds", List.of("world"));
        assertFalse(manager.show(viewer, horse, TEXT));
        config.set("disabled-worlds", List.of());
        manager.shutdown();
        assertFalse(manager.show(viewer, horse, TEXT));
        assertEquals(0, displays());
    }

    @Test
    void replacesTheViewersDisplayAndRemovesAllOnDisable() throws Exception {
        // The viewer's second show moves its one display to the second horse, while the other
        // player's display on the first horse stays. That leaves two, and closing the fixture
        // removes both.
        HorseInspectionManager manager = start("horse-inspection.only-tamed", false);
        Player viewer = join(), other = join();
        Horse first = horse(fixture.world, 3, false), second = horse(fixture.world, 4, false);
        assertTrue(manager.show(viewer, first, TEXT));
        assertTrue(manager.show(other, first, TEXT));
        assertTrue(manager.show(viewer, second, TEXT));
        assertEquals(1, first.getPassengers().size());
        assertTrue(other.canSee(first.getPassengers().get(0)));
        assertTrue(viewer.canSee(second.getPassengers().get(0)));
        assertEquals(2, displays());
        fixture.close();
        assertEquals(0, displays());
    }

    @Test
    void eachClosingEventRemovesTheDisplay() throws Exception {
        // A 100 s duration keeps expiry from removing displays during each closing case.
        HorseInspectionManager manager = start("horse-inspection.duration-seconds", 100);
        List<BiConsumer<Player, Horse>> closings = List.of(
                (viewer, horse) -> fixture.server.quit(viewer),
                (viewer, horse) -> call(new PlayerKickEvent(viewer, "kicked")),
                (viewer, horse) -> call(new PlayerChangedWorldEvent(viewer, fixture.world)),
                (viewer, horse) -> viewer.teleport(fixture.at(1, 1)),
                (viewer, horse) -> viewer.setHealth(0),
                (viewer, horse) -> horse.setHealth(0),
                (viewer, horse) -> call(new EntityEnterLoveModeEvent(horse)),
                (viewer, horse) -> horse.teleport(fixture.at(2, 2)),
                (viewer, horse) -> horse.addPassenger(join()),
                (viewer, horse) -> horse.removePassenger(horse.getPassengers().get(0)),
                (viewer, horse) -> call(new EntitiesUnloadEvent(horse.getLocation().getChunk(), List.of(horse))),
                (viewer, horse) -> call(new ChunkUnloadEvent(horse.getLocation().getChunk())),
                (viewer, horse) -> call(new WorldUnloadEvent(fixture.world)),
                (viewer, horse) -> call(new EntityRemoveFromWorldEvent(horse)),
                (viewer, horse) -> {
                    // Moving the viewer out of range does not close the display at once; the ten
                    // ticks let a periodic check notice.
                    viewer.move(fixture.at(30, 0));
                    fixture.server.tick(10);
                });
        for (BiConsumer<Player, Horse> closing : closings) {
            Player viewer = join();
            Horse horse = horse(fixture.world, 3, true);
            assertTrue(manager.show(viewer, horse, TEXT));
            TextDisplay display = (TextDisplay) horse.getPassengers().get(0);
            closing.accept(viewer, horse);
            // A case passes if the display is removed or the viewer can no longer see it; the
            // index names the failing case.
            assertFalse(display.isValid() || viewer.canSee(display), "closing " + closings.indexOf(closing));
        }
    }

    void call(Event event) {
        Bukkit.getPluginManager().callEvent(event);
    }

    @Test
    void sweepsUnownedMarkedDisplaysAndRetriesAFailedRemoval() throws Exception {
        // The two ticks before showing let start-up work finish, so the later sweep sees only the
        // displays made here.
        HorseInspectionManager manager = start("horse-inspection.duration-seconds", 100);
        fixture.server.tick(2);
        Horse horse = horse(fixture.world, 3, true);
        assertTrue(manager.show(join(), horse, TEXT));
        TextDisplay live = (TextDisplay) horse.getPassengers().get(0), stale = marked(TextDisplay.class);
        // Loading a chunk removes the marked display no manager entry owns and keeps the live one.
        call(new EntitiesLoadEvent(stale.getLocation().getChunk(), List.of(live, stale)));
        assertTrue(live.isValid());
        assertFalse(stale.isValid());
        // Stubborn fails its first removal. After a reload it is still there two ticks later, and
        // a retry within the next ten ticks removes it.
        Stubborn stubborn = marked(Stubborn.class);
        fixture.reload(config -> { });
        fixture.server.tick(2);
        assertTrue(stubborn.isValid());
        fixture.server.tick(10);
        assertEquals(0, displays());
        fixture.close();
        // A marked display placed while the plug-in is disabled is swept within two ticks of
        // enabling it again.
        marked(TextDisplay.class).setLocation(new Location(fixture.world, -200, 64, 90));
        fixture.server.getPluginManager().enablePlugin(fixture.plugin);
        fixture.server.tick(2);
        assertEquals(0, displays());
    }

    /**
     * A text display whose first remove() throws and whose later calls remove it normally, for
     * testing a retried removal.
     */
    public static class Stubborn extends TextDisplay {
        boolean failed;

        @Override
        public void remove() {
            if (!failed) {
                failed = true;
                throw new IllegalStateException("busy");
            }
            super.remove();
        }
    }
}
