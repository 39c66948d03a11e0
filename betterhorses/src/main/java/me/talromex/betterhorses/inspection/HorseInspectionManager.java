/*
 * Shows a temporary text label above a horse to a single player, and makes sure every such label
 * entity is removed again. show() spawns a non-persistent TextDisplay, mounts it on the horse,
 * hides it from everyone by default and reveals it only to the viewer. It records an Inspection
 * keyed by the viewer and starts two tasks on the display's scheduler: one expires it after the
 * configured duration and one re-checks it every 10 ticks. Event handlers, the generation counter
 * and the retrying removal queue all route through close() and removeDisplay(), which may each run
 * more than once for the same entity without harm. start() must run first to register the optional
 * entity-removal hook and sweep marked displays left in already loaded chunks.
 */
package me.talromex.betterhorses.inspection;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.logging.Level;

import me.talromex.betterhorses.BetterHorses;
import me.talromex.betterhorses.libs.kyori.adventure.text.Component;
import me.talromex.betterhorses.libs.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import me.talromex.betterhorses.listeners.ListenerLifecycle;
import me.talromex.betterhorses.scheduler.BetterHorsesScheduler;
import me.talromex.betterhorses.scheduler.ScheduledTaskHandle;
import me.talromex.betterhorses.utils.WorldAccessPolicy;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.entity.EntityEnterLoveModeEvent;
import org.bukkit.event.entity.EntityEvent;
import org.bukkit.event.entity.EntityMountEvent;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Owns every display created for horse inspection and guarantees cleanup. */
public final class HorseInspectionManager implements Listener, ListenerLifecycle {
    /**
     * Persistent-data key whose BYTE presence tags an entity as an inspection display, so stale
     * ones can be found again after reloads or chunk loads.
     */
    private static final NamespacedKey MARKER = new NamespacedKey("betterhorses", "inspection_display");
    /**
     * Converts the Component into the legacy section-sign string that TextDisplay.setText accepts,
     * keeping hex colours.
     */
    private static final LegacyComponentSerializer TEXT_SERIALIZER = LegacyComponentSerializer.builder()
            .character('§')
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .build();

    /**
     * Threading seam: ownership checks and the four scheduling styles the manager needs, so an
     * alternate implementation can be passed to the package-private constructor.
     */
    interface Runtime {
        boolean owned(Entity entity);

        boolean owned(Location location);

        /**
         * The retired callback is passed alongside the action; callers treat it as meaning the
         * entity is gone and its task will never run.
         */
        ScheduledTaskHandle later(Entity entity, long delayTicks, Runnable action, Runnable retired);

        ScheduledTaskHandle repeating(Entity entity, long initialDelay, long period, Runnable action, Runnable retired);

        ScheduledTaskHandle global(Runnable action);

        ScheduledTaskHandle region(Location location, Runnable action);
    }

    /**
     * Default Runtime that asks Bukkit about current-region ownership and delegates scheduling to
     * the plugin scheduler, discarding the task argument its callbacks receive.
     */
    private record FoliaRuntime(BetterHorsesScheduler scheduler) implements Runtime {
        @Override
        public boolean owned(Entity entity) {
            return Bukkit.isOwnedByCurrentRegion(entity);
        }

        @Override
        public boolean owned(Location location) {
            return Bukkit.isOwnedByCurrentRegion(location);
        }

        @Override
        public ScheduledTaskHandle later(Entity entity, long delayTicks, Runnable action, Runnable retired) {
            return scheduler.entity(entity, delayTicks, task -> action.run(), retired);
        }

        @Override
        public ScheduledTaskHandle repeating(
                Entity entity, long initialDelay, long period, Runnable action, Runnable retired) {
            return scheduler.entityRepeating(entity, initialDelay, period, task -> action.run(), retired);
        }

        @Override
        public ScheduledTaskHandle global(Runnable action) {
            return scheduler.global(task -> action.run());
        }

        @Override
        public ScheduledTaskHandle region(Location location, Runnable action) {
            // Region tasks are scheduled with a 1-tick delay.
            return scheduler.region(location, 1L, task -> action.run());
        }
    }

    /**
     * One pending attempt to hide and remove a display; queued is true while a retry is scheduled,
     * so at most one retry exists per Removal.
     */
    private static final class Removal {
        final UUID id;
        final TextDisplay display;
        final Player viewer;
        final AtomicBoolean queued = new AtomicBoolean();

        Removal(UUID id, TextDisplay display, Player viewer) {
            this.id = id;
            this.display = display;
            this.viewer = viewer;
        }
    }

    /**
     * State of one live label for one viewer; the UUIDs are captured at construction so lookups
     * and world-unload matching work without touching the entities.
     */
    private static final class Inspection {
        final Player viewer;
        final AbstractHorse horse;
        final TextDisplay display;
        final UUID viewerId, horseId, displayId, worldId;
        final double rangeSquared;
        /**
         * Set once by close(); every cleanup path checks it so a closed inspection is never closed
         * twice.
         */
        final AtomicBoolean closed = new AtomicBoolean();
        /**
         * Task handles are held in atomic slots so close() can take and cancel them even if they
         * are attached after the close happened.
         */
        final AtomicReference<ScheduledTaskHandle> expiration = new AtomicReference<>();
        final AtomicReference<ScheduledTaskHandle> monitor = new AtomicReference<>();

        Inspection(Player viewer, AbstractHorse horse, TextDisplay display, double rangeSquared) {
            this.viewer = viewer;
            this.horse = horse;
            this.display = display;
            this.rangeSquared = rangeSquared;
            this.viewerId = viewer.getUniqueId();
            this.horseId = horse.getUniqueId();
            this.displayId = display.getUniqueId();
            this.worldId = horse.getWorld().getUID();
        }
    }

    private final Plugin plugin;
    private final Supplier<FileConfiguration> configuration;
    private final Runtime runtime;
    /**
     * Keyed by viewer UUID, so each viewer has at most one tracked inspection.
     */
    private final Map<UUID, Inspection> inspections = new ConcurrentHashMap<>();
    /**
     * Keyed by display UUID; deduplicates removal attempts for the same entity.
     */
    private final Map<UUID, Removal> pendingRemovals = new ConcurrentHashMap<>();
    /**
     * Every outstanding background TaskSlot, so shutdown() can cancel them.
     */
    private final Set<TaskSlot> background = ConcurrentHashMap.newKeySet();
    /**
     * Empty listener used only as the registration handle for the reflective removal event, so
     * unregisterAll(removalListener) drops that one handler and leaves this class's own handlers
     * alone.
     */
    private final Listener removalListener = new Listener() {};
    /**
     * Bumped by clear(); show() captures it at the start and aborts if it changed, so a reload or
     * shutdown during show() cannot leave a new label behind.
     */
    private final AtomicLong generation = new AtomicLong();
    private volatile boolean stopped;

    public HorseInspectionManager(BetterHorses plugin) {
        this(plugin, plugin::getConfig, new FoliaRuntime(plugin.scheduler()));
    }

    HorseInspectionManager(Plugin plugin, Supplier<FileConfiguration> configuration, Runtime runtime) {
        this.plugin = Objects.requireNonNull(plugin);
        this.configuration = Objects.requireNonNull(configuration);
        this.runtime = Objects.requireNonNull(runtime);
    }

    /**
     * Unregistering first keeps a repeated start() from registering the removal handler twice.
     */
    public void start() {
        stopped = false;
        HandlerList.unregisterAll(removalListener);
        registerRemovalEvent();
        cleanLoadedDisplays();
    }

    /**
     * True only for TextDisplay entities carrying the MARKER byte.
     */
    public static boolean isInspectionDisplay(Entity entity) {
        return entity instanceof TextDisplay
                && entity.getPersistentDataContainer().has(MARKER, PersistentDataType.BYTE);
    }

    /**
     * Returns true only when the label was spawned, mounted, tracked, scheduled and shown; every
     * failure path removes whatever display it had already spawned. The caller must be on the
     * region owning both the viewer and the horse.
     */
    public boolean show(Player viewer, AbstractHorse horse, Component text) {
        if (!available() || viewer == null || horse == null || text == null) {
            return false;
        }
        if (!runtime.owned(viewer) || !runtime.owned(horse)) {
            return false;
        }
        long expectedGeneration = generation.get();
        FileConfiguration config = configuration.get();
        if (!config.getBoolean("horse-inspection.enabled", true)
                || !viewer.isOnline()
                || viewer.isDead()
                || (config.getBoolean("horse-inspection.only-tamed", true) && !horse.isTamed())
                || !horse.isValid()
                || horse.isDead()
                || horse.isLoveMode()
                || !viewer.getWorld().equals(horse.getWorld())
                || !WorldAccessPolicy.isEnabled(horse.getWorld())) {
            return false;
        }
        // Clamped to 1..64 blocks with 16 as the fallback; for example a configured 100 becomes
        // 64, and NaN becomes 16.
        double range = finiteRange(config.getDouble("horse-inspection.view-range", 16), 16, 1, 64);
        if (viewer.getLocation().distanceSquared(horse.getLocation()) > range * range) {
            return false;
        }
        double height = finiteRange(config.getDouble("horse-inspection.height-offset", 0.5), 0.5, 0, 8);
        double seconds = finiteRange(config.getDouble("horse-inspection.duration-seconds", 10), 10, 0.05, 3600);
        // Seconds become ticks rounded up, with at least 1: 10 s gives 200, 2.51 s gives
        // ceil(50.2) = 51, and the minimum 0.05 s gives 1.
        long ticks = Math.max(1, (long) Math.ceil(seconds * 20));
        // Closing the viewer's previous label can do ownership-sensitive work, so everything is
        // checked again afterwards against a fresh configuration read.
        hide(viewer);
        if (!available() || expectedGeneration != generation.get()) {
            return false;
        }
        if (!runtime.owned(viewer) || !runtime.owned(horse)) {
            return false;
        }
        FileConfiguration latest = configuration.get();
        if (!latest.getBoolean("horse-inspection.enabled", true)
                || !viewer.isOnline()
                || viewer.isDead()
                || !horse.isValid()
                || horse.isDead()
                || horse.isLoveMode()
                || (latest.getBoolean("horse-inspection.only-tamed", true) && !horse.isTamed())
                || !viewer.getWorld().equals(horse.getWorld())
                || !WorldAccessPolicy.isEnabled(horse.getWorld())
                || viewer.getLocation().distanceSquared(horse.getLocation()) > range * range) {
            return false;
        }
        // The spawn callback stores the entity here before configuring it, so the catch block can
        // still remove a display that was created when spawn() or a later step throws.
        TextDisplay[] pending = new TextDisplay[1];
        Inspection inspection = null;
        try {
            TextDisplay display = horse.getWorld().spawn(horse.getLocation(), TextDisplay.class, value -> {
                pending[0] = value;
                value.setPersistent(false);
                value.setVisibleByDefault(false);
                // Marker is written while the entity is still being configured, so even a display
                // that escapes tracking can be found by cleanStale().
                value.getPersistentDataContainer().set(MARKER, PersistentDataType.BYTE, (byte) 1);
                value.setGravity(false);
                value.setSilent(true);
                value.setText(TEXT_SERIALIZER.serialize(text));
                value.setBillboard(Display.Billboard.CENTER);
                value.setAlignment(TextDisplay.TextAlignment.CENTER);
                value.setShadowed(true);
                value.setSeeThrough(false);
                value.setDefaultBackground(false);
                value.setBackgroundColor(Color.fromARGB(180, 18, 23, 31));
                value.setTextOpacity((byte) -1);
                value.setLineWidth(260);
                // The view range is the block range divided by 64, e.g. 16 blocks gives 0.25.
                value.setViewRange((float) (range / 64.0));
                value.setShadowRadius(0F);
                value.setShadowStrength(0F);
                value.setTransformation(new Transformation(
                        new Vector3f(0, (float) height, 0),
                        new Quaternionf(),
                        new Vector3f(0.65F, 0.65F, 0.65F),
                        new Quaternionf()));
            });
            // The display must ride the horse; valid() later requires the horse to be its vehicle,
            // and hideMount() finds displays through the horse's passengers.
            if (!available() || expectedGeneration != generation.get() || display == null
                    || !runtime.owned(viewer) || !runtime.owned(horse) || !runtime.owned(display)
                    || !display.isValid() || !horse.addPassenger(display)) {
                removeDisplay(pending[0], null);
                return false;
            }
            if (!available()
                    || expectedGeneration != generation.get()
                    || !runtime.owned(viewer)
                    || !runtime.owned(horse)
                    || !runtime.owned(display)) {
                removeDisplay(display, null);
                return false;
            }
            inspection = new Inspection(viewer, horse, display, range * range);
            // put() may return an inspection that another call registered for the same viewer
            // meanwhile; closing it keeps one label per viewer.
            Inspection previous = inspections.put(inspection.viewerId, inspection);
            close(previous, false);
            Inspection expected = inspection;
            // Expiry closes and removes the display; if the display's scheduler retires instead,
            // close(…, true) skips removal because the entity is already gone.
            ScheduledTaskHandle expiration = runtime.later(
                    display, ticks, () -> close(expected, false), () -> close(expected, true));
            attach(expected.expiration, expiration, expected);
            // First check after 10 ticks, then every 10 ticks.
            ScheduledTaskHandle monitorTask = runtime.repeating(
                    display, 10L, 10L, () -> monitor(expected), () -> close(expected, true));
            attach(expected.monitor, monitorTask, expected);
            // Either task may already have closed the inspection, or the world changed during
            // scheduling, so the state is verified before the viewer is allowed to see it.
            if (expected.closed.get() || !valid(expected) || !available()
                    || expectedGeneration != generation.get()) {
                close(expected, false);
                return false;
            }
            // The display was spawned invisible by default, so only this viewer is shown it.
            viewer.showEntity(plugin, display);
            if (expected.closed.get()
                    || !available()
                    || expectedGeneration != generation.get()
                    || !valid(expected)) {
                close(expected, false);
                return false;
            }
            return true;
        } catch (RuntimeException | LinkageError failure) {
            if (inspection != null) {
                close(inspection, false);
            } else {
                removeDisplay(pending[0], null);
            }
            log("Could not show temporary horse inspection", failure);
            return false;
        }
    }

    /**
     * Only acts when called on the viewer's owning region; otherwise it does nothing.
     */
    public void hide(Player viewer) {
        if (viewer != null && runtime.owned(viewer)) {
            close(inspections.get(viewer.getUniqueId()), false);
        }
    }

    /**
     * Closes inspections tracking this horse, then removes any marked passengers that no
     * inspection tracks. The generation and ownership checks stop it if a clear() ran in between.
     */
    public void hideMount(AbstractHorse horse) {
        if (horse == null || !runtime.owned(horse)) {
            return;
        }
        long expectedGeneration = generation.get();
        removeRelated(horse);
        if (expectedGeneration != generation.get() || !runtime.owned(horse)) {
            return;
        }
        for (Entity passenger : new ArrayList<>(horse.getPassengers())) {
            if (runtime.owned(passenger) && isInspectionDisplay(passenger)) {
                removeDisplay((TextDisplay) passenger, null);
            }
        }
    }

    /**
     * Periodic check: an invalid state or any exception thrown while checking closes the
     * inspection.
     */
    private void monitor(Inspection inspection) {
        if (inspection.closed.get()) {
            return;
        }
        try {
            if (!valid(inspection)) {
                close(inspection, false);
            }
        } catch (RuntimeException | LinkageError failure) {
            close(inspection, false);
        }
    }

    /**
     * Ownership is checked first because reading entity state from another region is not allowed
     * here; the remaining conditions mirror the checks in show(), using the range captured when it
     * was shown.
     */
    private boolean valid(Inspection inspection) {
        if (!runtime.owned(inspection.display)
                || !runtime.owned(inspection.horse)
                || !runtime.owned(inspection.viewer)) {
            return false;
        }
        // Identity comparison: the display must still ride this exact horse entity.
        Entity vehicle = inspection.display.getVehicle();
        return inspection.viewer.isOnline()
                && !inspection.viewer.isDead()
                && inspection.horse.isValid()
                && !inspection.horse.isDead()
                && !inspection.horse.isLoveMode()
                && inspection.display.isValid()
                && vehicle == inspection.horse
                && inspection.viewer.getWorld().equals(inspection.horse.getWorld())
                && WorldAccessPolicy.isEnabled(inspection.horse.getWorld())
                && configuration.get().getBoolean("horse-inspection.enabled", true)
                && (!configuration.get().getBoolean("horse-inspection.only-tamed", true) || inspection.horse.isTamed())
                && inspection.viewer.getLocation().distanceSquared(inspection.horse.getLocation())
                        <= inspection.rangeSquared;
    }

    /**
     * compareAndSet makes close run its body once per inspection. remove(key, value) only drops
     * the map entry if it still points at this inspection, so a newer label for the same viewer is
     * kept.
     */
    private void close(Inspection inspection, boolean retiredDisplay) {
        if (inspection == null || !inspection.closed.compareAndSet(false, true)) {
            return;
        }
        inspections.remove(inspection.viewerId, inspection);
        cancel(inspection.expiration.getAndSet(null));
        cancel(inspection.monitor.getAndSet(null));
        // retiredDisplay is true when the display's scheduler retired, in which case no removal is
        // attempted.
        if (!retiredDisplay) {
            removeDisplay(inspection.display, inspection.viewer);
        }
    }

    /**
     * Handles the race where a task is attached after its inspection closed: the task is cancelled
     * right away. A task that is already cancelled when attached closes the inspection, since it
     * would never expire or monitor it.
     */
    private void attach(AtomicReference<ScheduledTaskHandle> slot,
            ScheduledTaskHandle task,
            Inspection inspection) {
        slot.set(task);
        if (inspection.closed.get()) {
            cancel(slot.getAndSet(null));
        } else if (task.isCancelled()) {
            close(inspection, false);
        }
    }

    /**
     * Null handles are ignored and cancel failures are only logged, so close() always finishes.
     */
    private void cancel(ScheduledTaskHandle task) {
        if (task == null) return;
        try {
            task.cancel();
        } catch (RuntimeException | LinkageError failure) {
            log("Could not cancel inspection cleanup task", failure);
        }
    }

    /**
     * Deduplicates by display UUID: a new Removal is started, or an existing one that has no retry
     * queued is tried again now; one with a queued retry is left to that retry.
     */
    private void removeDisplay(TextDisplay display, Player viewer) {
        if (display == null) return;
        UUID id = display.getUniqueId();
        Removal removal = new Removal(id, display, viewer);
        Removal existing = pendingRemovals.putIfAbsent(id, removal);
        if (existing == null) {
            cleanup(removal);
        } else if (!existing.queued.get()) {
            cleanup(existing);
        }
    }

    /**
     * Skips stale Removal objects that no longer own the map entry. On success the entry is
     * dropped; if the display is not owned here or remove() throws, one retry is scheduled 10
     * ticks later on the display's own scheduler.
     */
    private void cleanup(Removal removal) {
        if (pendingRemovals.get(removal.id) != removal) return;
        if (runtime.owned(removal.display)) {
            // Hiding from the viewer first is attempted independently of removal; a failure here
            // is logged and removal still goes ahead.
            if (removal.viewer != null && runtime.owned(removal.viewer)) {
                try {
                    removal.viewer.hideEntity(plugin, removal.display);
                } catch (RuntimeException | LinkageError failure) {
                    log("Could not hide expired inspection display", failure);
                }
            }
            // Ownership is checked again because the hideEntity call ran in between.
            if (runtime.owned(removal.display)) {
                try {
                    removal.display.remove();
                    pendingRemovals.remove(removal.id, removal);
                    return;
                } catch (RuntimeException | LinkageError failure) {
                    log("Could not remove inspection display; cleanup will retry", failure);
                }
            }
        }
        // Once stopped or disabled no retry is scheduled and the entry is dropped.
        if (!available()) {
            pendingRemovals.remove(removal.id, removal);
            return;
        }
        // Only one retry may be pending per Removal.
        if (!removal.queued.compareAndSet(false, true)) return;
        TaskSlot slot = new TaskSlot();
        try {
            ScheduledTaskHandle task = runtime.later(removal.display, 10L, () -> slot.run(() -> {
                removal.queued.set(false);
                cleanup(removal);
            }), () -> {
                removal.queued.set(false);
                pendingRemovals.remove(removal.id, removal);
                slot.finish();
            });
            slot.attach(task);
            // An already-cancelled handle means the retry will not run, so queued is reset to let
            // a later removeDisplay() call try again.
            if (task.isCancelled()) {
                removal.queued.set(false);
            }
        } catch (RuntimeException | LinkageError failure) {
            removal.queued.set(false);
            slot.finish();
            log("Could not schedule inspection cleanup retry", failure);
        }
    }

    /**
     * Closes every inspection whose horse or display is the given entity; iterates a snapshot
     * because close() removes map entries.
     */
    private void removeRelated(Entity entity) {
        UUID id = entity.getUniqueId();
        for (Inspection inspection : new ArrayList<>(inspections.values())) {
            if (inspection.horseId.equals(id) || inspection.displayId.equals(id)) {
                close(inspection, false);
            }
        }
    }

    /**
     * Bumping generation first makes any show() still in progress abort, then all tracked
     * inspections are closed.
     */
    private void clear() {
        generation.incrementAndGet();
        for (Inspection inspection : new ArrayList<>(inspections.values())) {
            close(inspection, false);
        }
    }

    /**
     * Closes current labels and sweeps loaded chunks for marked displays that are still present.
     */
    @Override
    public void onConfigurationReload() {
        clear();
        cleanLoadedDisplays();
    }

    @Override
    public void shutdown() {
        // stopped is set before cleanup so available() is false: retries are not rescheduled, and
        // background tasks that still run skip their work.
        stopped = true;
        clear();
        for (TaskSlot slot : new ArrayList<>(background)) {
            slot.finish();
        }
        // Each pending removal gets one last synchronous attempt, after which the queue is emptied
        // whether or not it succeeded.
        for (Removal removal : new ArrayList<>(pendingRemovals.values())) {
            cleanup(removal);
        }
        pendingRemovals.clear();
        HandlerList.unregisterAll(removalListener);
    }

    /**
     * Non-finite values get the fallback; finite ones are clamped to [min, max], e.g.
     * finiteRange(-3, 16, 1, 64) returns 1.
     */
    private static double finiteRange(double value, double fallback, double min, double max) {
        return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : fallback;
    }

    private boolean available() {
        return !stopped && plugin.isEnabled();
    }

    /**
     * A global task takes the world and chunk lists, then for each loaded chunk a region task
     * scans that chunk's entities on the owning region. Every task is wrapped in a TaskSlot so
     * shutdown can cancel it.
     */
    private void cleanLoadedDisplays() {
        if (!available()) return;
        TaskSlot snapshot = new TaskSlot();
        try {
            snapshot.attach(runtime.global(() -> snapshot.run(() -> {
                for (World world : Bukkit.getWorlds()) {
                    for (Chunk chunk : world.getLoadedChunks()) {
                        // Chunk coordinates shifted left by 4 give the chunk's first block, e.g.
                        // chunk x = 3 maps to block x = 48, which picks the region that owns the
                        // chunk.
                        Location location = new Location(world, chunk.getX() << 4, 0, chunk.getZ() << 4);
                        TaskSlot region = new TaskSlot();
                        try {
                            region.attach(runtime.region(location, () -> region.run(() -> {
                                // Skips chunks that unloaded or whose entities are not loaded yet
                                // by the time the region task runs.
                                if (runtime.owned(location) && chunk.isLoaded() && chunk.isEntitiesLoaded()) {
                                    for (Entity entity : chunk.getEntities()) {
                                        cleanStale(entity);
                                    }
                                }
                            })));
                        } catch (RuntimeException | LinkageError failure) {
                            region.finish();
                            log("Could not schedule stale inspection chunk cleanup", failure);
                        }
                    }
                }
            })));
        } catch (RuntimeException | LinkageError failure) {
            snapshot.finish();
            log("Could not scan loaded chunks for stale inspection displays", failure);
        }
    }

    /**
     * Makes a marked display non-persistent even if removal fails, so it is not saved; it is
     * removed only when no live inspection uses it.
     */
    private void cleanStale(Entity entity) {
        if (!runtime.owned(entity) || !isInspectionDisplay(entity)) {
            return;
        }
        try {
            entity.setPersistent(false);
        } catch (RuntimeException | LinkageError failure) {
            log("Could not clear stale inspection persistence; still attempting removal", failure);
        }
        UUID id = entity.getUniqueId();
        if (inspections.values().stream().noneMatch(value -> value.displayId.equals(id))) {
            removeDisplay((TextDisplay) entity, null);
        }
    }

    /**
     * Tracks one background task from creation until finish(). finish() may be called from the
     * task itself, from attach or from shutdown; each call removes the slot from background and
     * cancels any handle still held.
     */
    private final class TaskSlot {
        private final AtomicReference<ScheduledTaskHandle> handle = new AtomicReference<>();
        private final AtomicBoolean finished = new AtomicBoolean();

        TaskSlot() {
            background.add(this);
        }

        /**
         * If the slot finished before its handle arrived, or the handle is already cancelled, the
         * slot is finished right away so it does not stay in background.
         */
        void attach(ScheduledTaskHandle task) {
            handle.set(task);
            if (finished.get() || task.isCancelled()) {
                finish();
            }
        }

        /**
         * Runs the action at most while unfinished and available, and always finishes afterwards,
         * so one-shot tasks clean up their own slot.
         */
        void run(Runnable action) {
            try {
                if (!finished.get() && available()) {
                    action.run();
                }
            } finally {
                finish();
            }
        }

        void finish() {
            finished.set(true);
            background.remove(this);
            cancel(handle.getAndSet(null));
        }
    }

    /**
     * Looks up the entity-removal event under two package names and registers on the first that
     * exists and is an Event, ignoring cancelled events. Lookup uses the plugin's class loader
     * without initialising the class; a missing class moves on to the next name, and if neither
     * exists no handler is registered.
     */
    private void registerRemovalEvent() {
        for (String prefix : new String[] {"io.papermc.paper.event.entity.", "com.destroystokyo.paper.event.entity."}) {
            try {
                Class<?> candidate = Class.forName(prefix + "EntityRemoveFromWorldEvent", false,
                        plugin.getClass().getClassLoader());
                if (!Event.class.isAssignableFrom(candidate)) {
                    continue;
                }
                @SuppressWarnings("unchecked")
                Class<? extends Event> type = (Class<? extends Event>) candidate;
                plugin.getServer().getPluginManager().registerEvent(type, removalListener, EventPriority.MONITOR,
                        (ignored, event) -> {
                            // Any entity leaving the world closes inspections whose horse or label
                            // it was.
                            if (event instanceof EntityEvent removal) {
                                removeRelated(removal.getEntity());
                            }
                        }, plugin, true);
                return;
            } catch (ClassNotFoundException ignored) {
            } catch (RuntimeException | LinkageError failure) {
                log("Could not register inspection entity removal cleanup", failure);
            }
        }
    }

    /**
     * Logged at FINE, so these messages only show when the logger allows that level.
     */
    private void log(String message, Throwable failure) {
        plugin.getLogger().log(Level.FINE, message, failure);
    }

    /**
     * Quit, world change and death always clear the player's label; kick and teleport only when
     * not cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        hide(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onKick(PlayerKickEvent event) {
        hide(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        hide(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        hide(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        hide(event.getEntity());
    }

    /**
     * A dying horse or display closes the matching inspections.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(EntityDeathEvent event) {
        removeRelated(event.getEntity());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLoveMode(EntityEnterLoveModeEvent event) {
        removeRelated(event.getEntity());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(EntityTeleportEvent event) {
        removeRelated(event.getEntity());
    }

    /**
     * Only a player mounting a horse removes that horse's labels, tracked or not.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMount(EntityMountEvent event) {
        if (event.getEntity() instanceof Player && event.getMount() instanceof AbstractHorse horse) {
            hideMount(horse);
        }
    }

    /**
     * A label leaving its horse closes the inspection that owns it.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDismount(EntityDismountEvent event) {
        if (runtime.owned(event.getEntity()) && isInspectionDisplay(event.getEntity())) {
            removeRelated(event.getEntity());
        }
    }

    /**
     * Newly loaded entities are checked for marked displays that are left over.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        for (Entity entity : event.getEntities()) {
            cleanStale(entity);
        }
    }

    /**
     * Unloading horses or displays closes their inspections before the entities leave memory.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntitiesUnload(EntitiesUnloadEvent event) {
        for (Entity entity : event.getEntities()) {
            removeRelated(entity);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkUnload(ChunkUnloadEvent event) {
        Chunk chunk = event.getChunk();
        // Only horses owned by this region are inspected; the block-to-chunk shift also handles
        // negative coordinates, e.g. block x = -17 gives chunk -2.
        for (Inspection inspection : new ArrayList<>(inspections.values())) {
            if (!runtime.owned(inspection.horse)) {
                continue;
            }
            Location location = inspection.horse.getLocation();
            if (chunk.getWorld().equals(location.getWorld())
                    && chunk.getX() == location.getBlockX() >> 4
                    && chunk.getZ() == location.getBlockZ() >> 4) {
                close(inspection, false);
            }
        }
    }

    /**
     * Matches on the world UUID stored at show time, so no entity in the unloading world needs to
     * be touched.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onWorldUnload(WorldUnloadEvent event) {
        UUID worldId = event.getWorld().getUID();
        for (Inspection inspection : new ArrayList<>(inspections.values())) {
            if (worldId.equals(inspection.worldId)) {
                close(inspection, false);
            }
        }
    }
}
