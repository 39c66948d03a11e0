/*
 * Keeps persisted horse training data and players' stored items in line with current settings,
 * reacting to Bukkit and Paper events and doing all work later on the scheduler that owns each
 * horse, player or chunk. Each scheduled job is wrapped in a PendingTask held in a shared set, so
 * shutdown can cancel every one of them. Per-UUID pending sets collapse repeated events into one
 * queued job per horse or player. A revision counter lets player normalization drop its writes
 * once a reload or shutdown happens mid-job. Nothing runs until start is called, and shutdown is
 * final.
 */
package me.talromex.betterhorses.listeners;

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;

import me.talromex.betterhorses.BetterHorses;
import me.talromex.betterhorses.api.BetterHorseKeys;
import me.talromex.betterhorses.api.BetterHorsesAPI;
import me.talromex.betterhorses.scheduler.ScheduledTaskHandle;
import me.talromex.betterhorses.training.TrainingManager;
import me.talromex.betterhorses.traits.TraitRegistry;
import me.talromex.betterhorses.utils.SupportedMountType;
import me.talromex.betterhorses.utils.WorldAccessPolicy;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Lazily reconciles persisted training stats when entities or inventory arrive. */
public final class TrainingDataLifecycleListener implements Listener, ListenerLifecycle {

    private final BetterHorses plugin;
    private final NamespacedKey modelKey;
    private final BiFunction<ItemStack, Player, Boolean> normalizer;
    /**
     * Bumped on each reload and on shutdown; normalization reads it first and skips any write once
     * it has changed.
     */
    private final AtomicLong revision = new AtomicLong();
    /**
     * Holds UUIDs with a job already queued, so a failed add means the event is skipped; the
     * task's completion removes the UUID.
     */
    private final Set<UUID> pendingHorses = ConcurrentHashMap.newKeySet();
    private final Set<UUID> pendingPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Holds every live PendingTask so shutdown can cancel all of them.
     */
    private final Set<PendingTask> tasks = ConcurrentHashMap.newKeySet();
    /**
     * True while a full sweep is queued, so overlapping start and reload calls schedule only one
     * sweep.
     */
    private final AtomicBoolean snapshotPending = new AtomicBoolean();
    /**
     * Once stopped latches true, later start calls return without doing anything.
     */
    private volatile boolean running, stopped;

    public TrainingDataLifecycleListener(BetterHorses plugin) {
        this(plugin, BetterHorsesAPI::normalizeStoredStats);
    }

    /**
     * Package-private so another normalizer can be injected; a true result from it means the
     * mutated copy it was given should be written back.
     */
    TrainingDataLifecycleListener(BetterHorses plugin,
            BiFunction<ItemStack, Player, Boolean> normalizer) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.normalizer = Objects.requireNonNull(normalizer, "normalizer");
        // Read in hasStoredTraining as an INTEGER key marking a stored stat model.
        this.modelKey = new NamespacedKey(plugin, "training_stat_model");
    }

    /**
     * Synchronized with shutdown, so a start racing a shutdown cannot set running after stopped.
     */
    public synchronized void start() {
        if (running || stopped) {
            return;
        }
        running = true;
        reconcileLoadedData();
    }

    @Override
    public void onConfigurationReload() {
        // Bumped even when the listener is unavailable, and before the sweep, so jobs built under
        // the old settings stop writing. If a sweep is already queued, none is added, but that
        // sweep reads the new revision when it runs.
        revision.incrementAndGet();
        if (available()) {
            reconcileLoadedData();
        }
    }

    @Override
    public synchronized void shutdown() {
        if (stopped) {
            return;
        }
        // Bumped first so normalizations running on other threads fail their next current() check.
        revision.incrementAndGet();
        stopped = true;
        running = false;
        // Each cancel runs finish, which runs the task's completion and so frees its pending UUID
        // or snapshot flag; clear then drops anything left.
        tasks.forEach(PendingTask::cancel);
        tasks.clear();
        pendingHorses.clear();
        pendingPlayers.clear();
        snapshotPending.set(false);
    }

    /**
     * MONITOR priority only observes the event's final outcome, and the handler never changes the
     * event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        reconcilePlayer(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onOpen(InventoryOpenEvent event) {
        if (event.getPlayer() instanceof Player player) {
            reconcilePlayer(player);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHeld(PlayerItemHeldEvent event) {
        reconcilePlayer(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        if (event.getWhoClicked() instanceof Player player) {
            reconcilePlayer(player);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDrag(InventoryDragEvent event) {
        if (event.getWhoClicked() instanceof Player player) {
            reconcilePlayer(player);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (event.getEntity() instanceof Player player) {
            reconcilePlayer(player);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSwap(PlayerSwapHandItemsEvent event) {
        reconcilePlayer(event.getPlayer());
    }

    /**
     * A new horse can trigger both this and onAdded; pendingHorses makes them queue one job.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSpawn(EntitySpawnEvent event) {
        reconcileHorse(event.getEntity());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onAdded(EntityAddToWorldEvent event) {
        reconcileHorse(event.getEntity());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        // Checked here only to skip the loop; reconcileHorse checks again for each entity.
        if (!available()) {
            return;
        }
        for (Entity entity : event.getEntities()) {
            reconcileHorse(entity);
        }
    }

    private boolean available() {
        return running && !stopped && plugin.isEnabled();
    }

    /** One-shot sweep of online players and loaded chunks, run on start and on configuration reload. */
    private void reconcileLoadedData() {
        if (!available() || !snapshotPending.compareAndSet(false, true)) return;
        // The completion resets the flag so a later reload can sweep again, including when the
        // task is cancelled.
        PendingTask pending = task(() -> snapshotPending.set(false));
        if (pending == null) return;
        try {
            pending.attach(plugin.scheduler().global(unused -> pending.run(() -> {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    reconcilePlayer(player);
                }
                Bukkit.getWorlds().forEach(world -> {
                    if (!WorldAccessPolicy.isEnabled(world)) return;
                    for (Chunk chunk : world.getLoadedChunks()) {
                        // Chunk coordinates shifted left by 4 give the block corner, e.g. chunk
                        // (2, -1) maps to (32, 0, -16), which selects the region scheduler that
                        // owns the chunk.
                        Location location = new Location(world, chunk.getX() << 4, 0, chunk.getZ() << 4);
                        // Needs no completion; it is registered only so shutdown can cancel it.
                        PendingTask region = task(() -> {});
                        // Returns from this world's lambda only; the remaining worlds are still
                        // visited, and each gets null again once unavailable.
                        if (region == null) return;
                        try {
                            region.attach(plugin.scheduler().region(location, 1, task -> region.run(() -> {
                                // The chunk may unload or change owner between scheduling and
                                // running, so both are checked again on the region thread.
                                if (!Bukkit.isOwnedByCurrentRegion(location) || !chunk.isLoaded()
                                        || !chunk.isEntitiesLoaded()) return;
                                for (Entity entity : chunk.getEntities()) reconcileHorse(entity);
                            })));
                        } catch (RuntimeException failure) {
                            region.finish();
                            throw failure;
                        }
                    }
                });
            })));
        } catch (RuntimeException failure) {
            // Releases snapshotPending so a failed scheduling attempt does not block every later
            // sweep.
            pending.finish();
            throw failure;
        }
    }

    private void reconcileHorse(Entity entity) {
        if (!available() || !(entity instanceof AbstractHorse horse)) {
            return;
        }
        UUID id = horse.getUniqueId();
        if (!pendingHorses.add(id)) {
            return;
        }
        PendingTask pending = task(() -> pendingHorses.remove(id));
        if (pending == null) return;
        try {
            pending.attach(plugin.scheduler().entity(horse, 1, unused -> pending.run(() -> {
                // Runs on the horse's own scheduler later, so death, removal and a world or region
                // change are checked again.
                if (!horse.isValid() || horse.isDead() || !Bukkit.isOwnedByCurrentRegion(horse)
                        || !WorldAccessPolicy.isEnabled(horse.getWorld())) {
                    return;
                }
                SupportedMountType type = SupportedMountType.fromEntity(horse).orElse(null);
                if (type == null || !type.isEnabled(plugin.getConfig())) return;
                // Temporary state is reconciled for every enabled mount type; bonuses are
                // recalculated only when training data is stored.
                TraitRegistry.reconcileTemporaryState(horse);
                HorseStepHeightListener.reconcileTemporaryState(horse);
                // Checked again so a shutdown during the two calls above stops the recalculation.
                if (available() && hasStoredTraining(horse.getPersistentDataContainer())) {
                    TrainingManager.recalculateAndApplyBonuses(horse);
                }
            }), pending::finish));
        } catch (RuntimeException failure) {
            pending.finish();
            throw failure;
        }
    }

    private boolean hasStoredTraining(PersistentDataContainer data) {
        // A key counts only if stored with the given type; for example, a base health stored as an
        // integer is not found here.
        return data.has(BetterHorseKeys.BASE_HEALTH, PersistentDataType.DOUBLE)
                || data.has(BetterHorseKeys.BASE_SPEED, PersistentDataType.DOUBLE)
                || data.has(BetterHorseKeys.BASE_JUMP, PersistentDataType.DOUBLE)
                || data.has(BetterHorseKeys.TRAINING_RIDING_UNITS, PersistentDataType.DOUBLE)
                || data.has(BetterHorseKeys.TRAINING_BRUSHING_UNITS, PersistentDataType.DOUBLE)
                || data.has(BetterHorseKeys.TRAINING_FEEDING_UNITS, PersistentDataType.DOUBLE)
                || data.has(modelKey, PersistentDataType.INTEGER);
    }

    private void reconcilePlayer(Player player) {
        if (!available()) return;
        UUID id = player.getUniqueId();
        if (!pendingPlayers.add(id)) return;
        PendingTask pending = task(() -> pendingPlayers.remove(id));
        if (pending == null) return;
        try {
            // pending::finish is also passed as a second callback; finish is idempotent, so the
            // UUID is released once whichever path runs first.
            pending.attach(plugin.scheduler().entity(player, 1,
                    unused -> pending.run(() -> normalizePlayer(player)), pending::finish));
        } catch (RuntimeException failure) {
            pending.finish();
            throw failure;
        }
    }

    /**
     * The ender chest and the player's own crafting view pass with no location check; any other
     * inventory needs a location in an enabled world owned by this region.
     */
    private boolean isSafeVisibleInventory(Inventory inventory, Player player) {
        if (inventory == player.getEnderChest() || inventory.getType() == InventoryType.CRAFTING) return true;
        Location location = inventory.getLocation();
        if (location == null || !WorldAccessPolicy.isEnabled(location.getWorld())
                || !Bukkit.isOwnedByCurrentRegion(location)) return false;
        if (!(inventory instanceof DoubleChestInventory chest)) return true;
        // A double chest's two halves sit at separate blocks, so both must be owned by this
        // region.
        return ownsLocation(chest.getLeftSide().getLocation()) && ownsLocation(chest.getRightSide().getLocation());
    }

    private boolean ownsLocation(Location location) {
        return location != null && WorldAccessPolicy.isEnabled(location.getWorld())
                && Bukkit.isOwnedByCurrentRegion(location);
    }

    /**
     * Works in order: player inventory, open top inventory, then cursor, checking again between
     * steps so a reload, world change or logout stops the rest.
     */
    private void normalizePlayer(Player player) {
        long expectedRevision = revision.get();
        if (!available() || !Bukkit.isOwnedByCurrentRegion(player)) return;
        World world = player.getWorld();
        if (!current(player, world, expectedRevision)) return;
        Inventory playerInventory = player.getInventory();
        normalizeInventory(playerInventory, player);
        if (!current(player, world, expectedRevision)) return;

        Inventory top = player.getOpenInventory().getTopInventory();
        // Skipped when the top inventory is the player inventory itself, which was just processed.
        if (top != playerInventory && isSafeVisibleInventory(top, player)) {
            normalizeInventory(top, player);
        }
        if (!current(player, world, expectedRevision)) return;
        // The view is kept so the cursor write is dropped if the player opened or closed an
        // inventory while the normalizer ran.
        InventoryView cursorView = player.getOpenInventory();
        ItemStack cursor = player.getItemOnCursor();
        if (cursor == null) return;
        // The untouched snapshot is compared afterwards, so an item the player changed meanwhile
        // is never overwritten.
        ItemStack snapshot = cursor.clone();
        ItemStack normalized = snapshot.clone();
        if (normalizer.apply(normalized, player) && current(player, world, expectedRevision)
                && player.getOpenInventory() == cursorView && snapshot.equals(player.getItemOnCursor())) {
            player.setItemOnCursor(normalized);
        }
    }

    private boolean current(Player player, World world, long expectedRevision) {
        // The world is compared by identity, so a player who changed worlds since the job began
        // fails the check.
        return available() && revision.get() == expectedRevision && Bukkit.isOwnedByCurrentRegion(player)
                && player.isOnline() && player.getWorld() == world && WorldAccessPolicy.isEnabled(world);
    }

    /**
     * Besides current(), requires the inventory to still be the player's own or their open top
     * inventory passing the visibility rules.
     */
    private boolean accessible(Inventory inventory, Player player, World world, long expectedRevision) {
        if (!current(player, world, expectedRevision)) return false;
        if (inventory == player.getInventory()) return true;
        return inventory == player.getOpenInventory().getTopInventory() && isSafeVisibleInventory(inventory, player);
    }

    private void normalizeInventory(Inventory inventory, Player player) {
        long expectedRevision = revision.get();
        if (!available() || !Bukkit.isOwnedByCurrentRegion(player)) return;
        World world = player.getWorld();
        // The access check sits in the loop condition, so losing access ends the whole scan rather
        // than skipping one slot.
        for (int slot = 0; accessible(inventory, player, world, expectedRevision)
                && slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) {
                continue;
            }
            ItemStack snapshot = item.clone();
            ItemStack normalized = snapshot.clone();
            if (normalizer.apply(normalized, player)
                    && accessible(inventory, player, world, expectedRevision)
                    && snapshot.equals(inventory.getItem(slot))) {
                inventory.setItem(slot, normalized);
            }
        }
    }

    private PendingTask task(Runnable completion) {
        PendingTask pending = new PendingTask(completion);
        // Added before the availability check so a racing shutdown either cancels it from the set
        // or makes this check fail. A null return means the caller must stop; cancel has already
        // run the completion.
        tasks.add(pending);
        if (!available()) {
            pending.cancel();
            return null;
        }
        return pending;
    }

    /**
     * Couples a scheduler handle with a completion that runs exactly once, whether the task ran,
     * was cancelled or failed to schedule.
     */
    private final class PendingTask {

        private final Runnable completion;
        private final AtomicBoolean done = new AtomicBoolean();
        private ScheduledTaskHandle handle;

        private PendingTask(Runnable completion) {
            this.completion = completion;
        }

        /**
         * Synchronized with cancel so a cancel cannot land between storing the handle and checking
         * it. A handle that is already done, whether it ran at once or was cancelled here, is
         * finished immediately.
         */
        private synchronized void attach(ScheduledTaskHandle handle) {
            this.handle = handle;
            if (done.get() || !available()) {
                handle.cancel();
            }
            if (handle.isDone()) {
                finish();
            }
        }

        private void run(Runnable work) {
            try {
                // A task cancelled after being queued still runs finish but skips the work.
                if (!done.get() && available()) {
                    work.run();
                }
            } finally {
                // In finally, so a throwing job still releases its pending UUID or flag.
                finish();
            }
        }

        private void finish() {
            // The compareAndSet makes repeated finish calls from run, cancel, attach or a retired
            // callback harmless.
            if (done.compareAndSet(false, true)) {
                tasks.remove(this);
                completion.run();
            }
        }

        private synchronized void cancel() {
            // handle is null when cancel comes from task() or shutdown before attach; finish still
            // runs the completion.
            if (handle != null) {
                handle.cancel();
            }
            finish();
        }
    }
}
