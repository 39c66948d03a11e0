package me.talromex.betterhorses.inspection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.logging.Level;

import me.talromex.betterhorses.BetterHorses;
import me.talromex.betterhorses.libs.kyori.adventure.text.Component;
import me.talromex.betterhorses.libs.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import me.talromex.betterhorses.listeners.ListenerLifecycle;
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
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Shows short-lived display text riding on a horse, visible only to a single viewer. */
public final class HorseInspectionManager implements Listener, ListenerLifecycle {

    private static final NamespacedKey MARKER = new NamespacedKey("betterhorses", "inspection_display");
    /**
     * setText takes a legacy section-sign string, so components are serialized with hex colours
     * kept.
     */
    private static final LegacyComponentSerializer TEXT_SERIALIZER = LegacyComponentSerializer.builder()
            .character('§')
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .build();

    private final Plugin plugin;
    private final Supplier<FileConfiguration> configuration;
    private final Map<UUID, Inspection> inspections = new HashMap<>();
    /**
     * Identity set, so membership does not rely on how entities implement equals.
     */
    private final Set<TextDisplay> pendingRemovals =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private final Listener removalListener = new Listener() {};
    private BukkitTask monitor;
    private boolean stopped;

    public HorseInspectionManager(BetterHorses plugin) {
        this(plugin, plugin::getConfig);
    }

    /**
     * The supplier is read on every show and validity check, so reloaded settings apply without
     * rebuilding the manager.
     */
    HorseInspectionManager(Plugin plugin, Supplier<FileConfiguration> configuration) {
        this.plugin = Objects.requireNonNull(plugin);
        this.configuration = Objects.requireNonNull(configuration);
    }

    public void start() {
        stopped = false;
        // Unregister first so repeated start() calls do not register the removal handler twice.
        HandlerList.unregisterAll(removalListener);
        registerRemovalEvent();
        cleanLoadedDisplays();
        updateMonitor();
    }

    public static boolean isInspectionDisplay(Entity entity) {
        return entity instanceof TextDisplay
                && entity.getPersistentDataContainer().has(MARKER, PersistentDataType.BYTE);
    }

    public boolean show(Player viewer, AbstractHorse horse, Component text) {
        if (stopped || viewer == null || horse == null || text == null) {
            return false;
        }
        FileConfiguration config = configuration.get();
        // Horses in love mode are never inspected. Entering love mode also removes existing
        // inspections.
        if (!config.getBoolean("horse-inspection.enabled", true)
                || !viewer.isOnline() || viewer.isDead() || !horse.isValid() || horse.isDead() || horse.isLoveMode()
                || !viewer.getWorld().equals(horse.getWorld())
                || (config.getBoolean("horse-inspection.only-tamed", true) && !horse.isTamed())
                || !WorldAccessPolicy.isEnabled(horse.getWorld())) {
            return false;
        }
        double range = finiteRange(config.getDouble("horse-inspection.view-range", 16.0), 16.0, 1.0, 64.0);
        // Squared distances avoid a square root. A range of 16 allows a squared distance of up to
        // 256.
        if (viewer.getLocation().distanceSquared(horse.getLocation()) > range * range) {
            return false;
        }

        double height = finiteRange(config.getDouble("horse-inspection.height-offset", 0.5), 0.5, 0.0, 8.0);
        double seconds = finiteRange(config.getDouble("horse-inspection.duration-seconds", 10.0), 10.0, 0.05, 3600.0);
        // 20 ticks per second, rounded up, at least 1. 10 s gives 200 ticks, 0.07 s gives
        // ceil(1.4) = 2, and 0.05 s gives 1.
        long durationTicks = Math.max(1L, (long) Math.ceil(seconds * 20.0));
        // At most one inspection per viewer. Any previous one is removed before the new display
        // spawns.
        hide(viewer);

        // One-element array so the spawn callback can hand out the entity before spawn returns. If
        // spawn throws after the callback ran, or mounting fails, the half-built display can still
        // be removed.
        TextDisplay[] pending = new TextDisplay[1];
        Inspection inspection = null;
        try {
            TextDisplay display = horse.getWorld().spawn(horse.getLocation(), TextDisplay.class, candidate -> {
                pending[0] = candidate;
                // Never saved with the chunk, so a display cannot outlive the server session
                // through a save.
                candidate.setPersistent(false);
                // Hidden from everyone by default. Only the viewer is shown it, and only after the
                // final validity check.
                candidate.setVisibleByDefault(false);
                // Only the presence of this key is checked. It is how stale displays are
                // recognised on startup, reload and entity load.
                candidate.getPersistentDataContainer().set(MARKER, PersistentDataType.BYTE, (byte) 1);
                candidate.setGravity(false);
                candidate.setSilent(true);
                candidate.setText(TEXT_SERIALIZER.serialize(text));
                candidate.setBillboard(Display.Billboard.CENTER);
                candidate.setAlignment(TextDisplay.TextAlignment.CENTER);
                candidate.setShadowed(true);
                candidate.setSeeThrough(false);
                candidate.setDefaultBackground(false);
                candidate.setBackgroundColor(Color.fromARGB(180, 18, 23, 31));
                candidate.setTextOpacity((byte) -1);
                candidate.setLineWidth(260);
                // A display's view range is a multiplier of 64 blocks. A range of 16 gives 0.25,
                // and the 64 maximum gives 1.0.
                candidate.setViewRange((float) (range / 64.0));
                candidate.setShadowRadius(0f);
                candidate.setShadowStrength(0f);
                candidate.setTransformation(new Transformation(
                        new Vector3f(0f, (float) height, 0f),
                        new Quaternionf(),
                        new Vector3f(0.65f),
                        new Quaternionf()
                ));
            });
            // A display that fails to mount the horse is removed straight away, not tracked.
            if (display == null || !display.isValid() || !horse.addPassenger(display)) {
                removeDisplay(pending[0]);
                updateMonitor();
                return false;
            }

            // The squared range is fixed at show time. Later config changes do not alter it, and a
            // reload clears all inspections anyway.
            inspection = new Inspection(viewer, horse, display, range * range);
            inspections.put(viewer.getUniqueId(), inspection);
            // Effectively final copy for the lambda, since inspection is reassigned. The expiry
            // only removes this inspection, never a later one for the same viewer.
            Inspection expected = inspection;
            // Scheduled after the map entry exists so an expiry always finds something to remove.
            inspection.expiration = Bukkit.getScheduler().runTaskLater(
                    plugin, () -> remove(expected), durationTicks);
            ensureMonitor();

            // The inspection may already have become invalid while it was being set up.
            if (!isValid(inspection)) {
                remove(inspection);
                return false;
            }
            viewer.showEntity(plugin, display);
            return true;
        } catch (RuntimeException | LinkageError failure) {
            if (inspection != null) {
                remove(inspection);
            } else {
                removeDisplay(pending[0]);
                updateMonitor();
            }
            plugin.getLogger().log(Level.FINE, "Could not show temporary horse inspection", failure);
            return false;
        }
    }

    public void hide(Player viewer) {
        if (viewer != null) {
            remove(inspections.get(viewer.getUniqueId()));
        }
    }

    public void hideMount(AbstractHorse horse) {
        if (horse == null) {
            return;
        }
        // Tracked inspections are removed first. The passenger scan then catches marked displays
        // this manager no longer tracks.
        removeRelated(horse);
        // Copied because removing a display changes the passenger list during iteration.
        for (Entity passenger : new ArrayList<>(horse.getPassengers())) {
            if (isInspectionDisplay(passenger)) {
                removeDisplay((TextDisplay) passenger);
            }
        }
        updateMonitor();
    }

    private void ensureMonitor() {
        if (monitor == null) {
            // Runs every 10 ticks, first after 10. It stops itself through updateMonitor once
            // nothing is tracked or pending.
            monitor = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
                for (Inspection inspection : new ArrayList<>(inspections.values())) {
                    try {
                        if (!isValid(inspection)) {
                            remove(inspection);
                        }
                    } catch (RuntimeException | LinkageError failure) {
                        // A check that throws is treated as invalid, so one broken inspection
                        // cannot keep running.
                        remove(inspection);
                    }
                }
                retryRemovals();
                updateMonitor();
            }, 10L, 10L);
        }
    }

    private void updateMonitor() {
        // Reads as stopped || (no inspections && no pending removals).
        if (stopped || inspections.isEmpty() && pendingRemovals.isEmpty()) {
            cancel(monitor);
            monitor = null;
        } else {
            try {
                ensureMonitor();
            } catch (RuntimeException | LinkageError failure) {
                plugin.getLogger().log(Level.FINE, "Could not schedule inspection cleanup retry", failure);
            }
        }
    }

    private boolean isValid(Inspection inspection) {
        Player viewer = inspection.viewer;
        AbstractHorse horse = inspection.horse;
        // The show() conditions are rechecked on every monitor pass, plus a check that the display
        // is still riding this horse.
        return viewer.isOnline() && !viewer.isDead()
                && horse.isValid() && !horse.isDead() && !horse.isLoveMode()
                && inspection.display.isValid()
                && horse.getUniqueId().equals(vehicleId(inspection.display))
                && viewer.getWorld().equals(horse.getWorld())
                && WorldAccessPolicy.isEnabled(horse.getWorld())
                && configuration.get().getBoolean("horse-inspection.enabled", true)
                && (!configuration.get().getBoolean("horse-inspection.only-tamed", true) || horse.isTamed())
                && viewer.getLocation().distanceSquared(horse.getLocation()) <= inspection.rangeSquared;
    }

    private static UUID vehicleId(Entity entity) {
        Entity vehicle = entity.getVehicle();
        return vehicle == null ? null : vehicle.getUniqueId();
    }

    private void remove(Inspection inspection) {
        // The two-argument remove only removes if this exact inspection is still mapped to the
        // viewer. A late expiry of an older inspection cannot drop the newer one, and a second
        // call does nothing.
        if (inspection == null || !inspections.remove(inspection.viewerId, inspection)) {
            return;
        }
        cancel(inspection.expiration);
        try {
            inspection.viewer.hideEntity(plugin, inspection.display);
        } catch (RuntimeException | LinkageError failure) {
            plugin.getLogger().log(Level.FINE, "Could not hide expired inspection display", failure);
        }
        removeDisplay(inspection.display);
        updateMonitor();
    }

    /**
     * If the task's own cancel() throws, the scheduler is asked to cancel by task id instead.
     */
    private void cancel(BukkitTask task) {
        if (task == null) {
            return;
        }
        try {
            task.cancel();
        } catch (RuntimeException | LinkageError failure) {
            plugin.getLogger().log(Level.FINE, "Could not cancel inspection cleanup task", failure);
            try {
                Bukkit.getScheduler().cancelTask(task.getTaskId());
            } catch (RuntimeException | LinkageError fallbackFailure) {
                plugin.getLogger().log(Level.FINE, "Inspection task cancellation fallback failed", fallbackFailure);
            }
        }
    }

    private void removeDisplay(TextDisplay display) {
        if (display == null) {
            return;
        }
        try {
            display.remove();
            // Dropped from the retry set only after a successful remove(). A failed remove is
            // retried by the monitor every 10 ticks.
            pendingRemovals.remove(display);
        } catch (RuntimeException | LinkageError failure) {
            pendingRemovals.add(display);
            plugin.getLogger().log(Level.FINE, "Could not remove inspection display; cleanup will retry", failure);
        }
    }

    private void retryRemovals() {
        for (TextDisplay display : new ArrayList<>(pendingRemovals)) {
            removeDisplay(display);
        }
    }

    private void removeRelated(Entity entity) {
        UUID id = entity.getUniqueId();
        for (Inspection inspection : new ArrayList<>(inspections.values())) {
            if (inspection.horseId.equals(id) || inspection.displayId.equals(id)) {
                remove(inspection);
            }
        }
    }

    private void clear() {
        for (Inspection inspection : new ArrayList<>(inspections.values())) {
            remove(inspection);
        }
    }

    @Override
    public void onConfigurationReload() {
        clear();
        retryRemovals();
        cleanLoadedDisplays();
        updateMonitor();
    }

    @Override
    public void shutdown() {
        // Set before clear() so each remove's updateMonitor cancels the timer instead of
        // rescheduling it, and show() refuses new inspections.
        stopped = true;
        clear();
        cancel(monitor);
        monitor = null;
        HandlerList.unregisterAll(removalListener);
        // Scan first so any display that fails to remove joins the retry set, then retry once
        // before stopping.
        cleanLoadedDisplays();
        retryRemovals();
    }

    private void cleanLoadedDisplays() {
        for (World world : Bukkit.getWorlds()) {
            try {
                for (TextDisplay display : new ArrayList<>(world.getEntitiesByClass(TextDisplay.class))) {
                    cleanStale(display);
                }
            } catch (RuntimeException | LinkageError failure) {
                // A failure in one world must not stop the scan of the remaining worlds.
                plugin.getLogger().log(Level.FINE, "Could not scan a world for stale inspection displays", failure);
            }
        }
    }

    private void cleanStale(Entity entity) {
        if (!isInspectionDisplay(entity)) {
            return;
        }
        try {
            // Cleared first so that, even if removal fails below, the entity is not written back
            // to disk.
            entity.setPersistent(false);
        } catch (RuntimeException | LinkageError failure) {
            plugin.getLogger().log(Level.FINE,
                    "Could not clear stale inspection persistence; still attempting removal", failure);
        }
        // Displays still owned by a live inspection are kept; only orphans are removed.
        boolean active = inspections.values().stream().anyMatch(
                inspection -> inspection.displayId.equals(entity.getUniqueId()));
        if (!active) {
            removeDisplay((TextDisplay) entity);
        }
    }

    /**
     * The removal event's package varies by server version, so both names are tried. The first one
     * found and registered wins.
     */
    private void registerRemovalEvent() {
        String[] prefixes = {
                "io.papermc.paper.event.entity.",
                "com.destroystokyo.paper.event.entity."
        };
        for (String prefix : prefixes) {
            try {
                Class<?> candidate = Class.forName(
                        prefix + "EntityRemoveFromWorldEvent", false, plugin.getClass().getClassLoader());
                if (!Event.class.isAssignableFrom(candidate)) {
                    continue;
                }
                @SuppressWarnings("unchecked")
                Class<? extends Event> type = (Class<? extends Event>) candidate;
                // Optional server event cleanup is an additional safety net; registration
                // failures are only logged.
                plugin.getServer().getPluginManager().registerEvent(
                        type,
                        removalListener,
                        EventPriority.MONITOR,
                        (ignored, event) -> {
                            // Only events that carry an entity can be matched against the horse or
                            // display.
                            if (event instanceof EntityEvent removal) {
                                removeRelated(removal.getEntity());
                            }
                        },
                        plugin,
                        true
                );
                return;
            } catch (ClassNotFoundException ignored) {
                // Try the next event package location; otherwise rely on the other cleanup events.
            } catch (RuntimeException | LinkageError failure) {
                plugin.getLogger().log(Level.FINE,
                        "Could not register optional inspection entity removal cleanup", failure);
            }
        }
    }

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

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        hide(event.getEntity());
    }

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

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMount(EntityMountEvent event) {
        // A player mounting the horse removes every inspection display riding it.
        if (event.getEntity() instanceof Player && event.getMount() instanceof AbstractHorse horse) {
            hideMount(horse);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDismount(EntityDismountEvent event) {
        // A display that leaves its horse no longer belongs to an inspection.
        if (isInspectionDisplay(event.getEntity())) {
            removeRelated(event.getEntity());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        for (Entity entity : event.getEntities()) {
            cleanStale(entity);
        }
        updateMonitor();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntitiesUnload(EntitiesUnloadEvent event) {
        for (Entity entity : event.getEntities()) {
            removeRelated(entity);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkUnload(ChunkUnloadEvent event) {
        Chunk chunk = event.getChunk();
        // Chunk coordinates are block coordinates shifted right by 4, which floors. Block x = -17
        // falls in chunk -2.
        for (Inspection inspection : new ArrayList<>(inspections.values())) {
            Location location = inspection.horse.getLocation();
            if (chunk.getWorld().equals(location.getWorld())
                    && chunk.getX() == location.getBlockX() >> 4
                    && chunk.getZ() == location.getBlockZ() >> 4) {
                remove(inspection);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onWorldUnload(WorldUnloadEvent event) {
        for (Inspection inspection : new ArrayList<>(inspections.values())) {
            if (event.getWorld().equals(inspection.horse.getWorld())) {
                remove(inspection);
            }
        }
    }

    /**
     * NaN or infinite config values fall back to the default, and all others are clamped. A
     * view-range of 100 becomes 64, and 0 becomes 1.
     */
    private static double finiteRange(double value, double fallback, double minimum, double maximum) {
        if (!Double.isFinite(value)) {
            return fallback;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static final class Inspection {
        private final Player viewer;
        private final AbstractHorse horse;
        private final TextDisplay display;
        /**
         * Ids are captured once, so matching in removeRelated does not depend on the entity still
         * being live.
         */
        private final UUID viewerId;
        private final UUID horseId;
        private final UUID displayId;
        private final double rangeSquared;
        private BukkitTask expiration;

        private Inspection(Player viewer, AbstractHorse horse, TextDisplay display, double rangeSquared) {
            this.viewer = viewer;
            this.horse = horse;
            this.display = display;
            this.viewerId = viewer.getUniqueId();
            this.horseId = horse.getUniqueId();
            this.displayId = display.getUniqueId();
            this.rangeSquared = rangeSquared;
        }
    }
}
