/*
 * Keeps one Session per player while shader rules are active, and runs each player's rule
 * evaluation on that player's scheduler, applying the resulting effect keys through
 * PostEffectAccess. reload publishes an immutable Settings snapshot that later steps read
 * atomically. Settings without access or without non-empty rules is inactive, and sessions then
 * clear their effects and drop out on their next update. Event handlers and helpers call
 * requestUpdate, which merges repeated requests per session through the pending flag. After a
 * successful update, planTransitions schedules a later check for when burning ends or freezing
 * starts or stops. If the effects API or a condition fails, an inactive Settings is swapped in
 * once and the sessions are torn down.
 */
package me.talromex.betterhorses.shaders;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import me.talromex.betterhorses.BetterHorses;
import me.talromex.betterhorses.utils.WorldAccessPolicy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Owns event handling, player scheduling, reloads, and shutdown cleanup. */
public final class PostProcessingManager implements Listener {
    private final BetterHorses plugin;
    private final ShaderPlayerScheduler scheduler;
    private final ShaderEventListener events;
    private final ConcurrentMap<UUID, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Holds the distinct warnings already logged, so each is logged once until the next reload
     * clears the set.
     */
    private final Set<String> warnings = ConcurrentHashMap.newKeySet();
    private final AtomicReference<Settings> settings = new AtomicReference<>();
    /**
     * Volatile so that tasks running on other threads see shutdown promptly.
     */
    private volatile boolean closed;

    public PostProcessingManager(BetterHorses plugin) {
        this.plugin = plugin;
        this.scheduler = new ShaderPlayerScheduler(plugin);
        this.events = new ShaderEventListener(plugin, this);
    }

    public void start() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        reload();
    }

    public void reload() {
        // After shutdown, reload does nothing, so a later reload cannot bring sessions back.
        if (closed) return;
        warnings.clear();
        FileConfiguration config = plugin.getConfig();
        PostEffectAccess access = null;
        ShaderRuleEngine rules = null;

        // When disabled, access and rules stay null and the stored Settings is inactive.
        if (config.getBoolean("postprocessing-shaders.enabled", false)) {
            access = PostEffectAccess.detect(Player.class, Bukkit.getBukkitVersion()).orElse(null);
            if (access == null) {
                plugin.getLogger().info("Postprocessing shaders are inactive: Minecraft 26.3 and the Paper player post-effects API are required.");
            } else {
                try {
                    // Rules are read directly from config.yml on disk, not from the cached
                    // configuration. The namespace falls back to "minecraft" when unset.
                    rules = ShaderRuleEngine.compile(ShaderConfiguration.loadRules(new File(plugin.getDataFolder(), "config.yml")),
                            config.getString("postprocessing-shaders.default-namespace", "minecraft"), this::warnOnce);
                } catch (IOException | InvalidConfigurationException exception) {
                    warnOnce("The shader rules could not be read from config.yml; postprocessing shaders are inactive.");
                }
            }
        }

        // Settings is published before any request is made, because requestUpdate and update both
        // read it.
        settings.set(new Settings(access, rules, config));
        events.synchronize();
        // Existing sessions are re-evaluated under the new settings, which clears them if shaders
        // are now inactive. When active, every online player is requested so that missing sessions
        // get created; the copy avoids iterating a live collection.
        sessions.values().forEach(session -> requestUpdate(session.player));
        if (active(settings.get())) List.copyOf(Bukkit.getOnlinePlayers()).forEach(this::requestUpdate);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        Session previous = sessions.get(player.getUniqueId());
        // A join by a different Player object under the same UUID drops the stale session.
        // remove(key, value) removes it only if it is still mapped, so a session created
        // concurrently is not lost.
        if (previous != null && previous.player != player && sessions.remove(player.getUniqueId(), previous)) {
            previous.cancelTransitions();
        }
        requestUpdate(player);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Session session = sessions.get(event.getPlayer().getUniqueId());
        // Only the Player object that owns the session tears it down. The conditional remove keeps
        // a replacement session intact.
        if (session != null && session.player == event.getPlayer()
                && sessions.remove(event.getPlayer().getUniqueId(), session)) {
            session.cancelTransitions();
            cleanup(session);
        }
    }

    public void requestUpdate(Player player) {
        if (closed || player == null) return;
        Settings current = settings.get();
        UUID id = player.getUniqueId();
        // compute gets or creates the session atomically. When inactive, the function returns
        // null, so no session is stored.
        Session session = sessions.compute(id, (ignored, existing) -> {
            if (existing != null) return existing;
            return active(current) ? new Session(player, current.access) : null;
        });
        // Only the first request since the last update wins the compareAndSet and schedules work.
        // Later ones return until update clears the flag. A session owned by a different Player
        // object is also left alone.
        if (session == null || session.player != player || !session.pending.compareAndSet(false, true)) return;
        try {
            // The second callback removes this exact session from the map, never a newer one.
            scheduler.execute(player, () -> update(session), () -> sessions.remove(id, session));
        } catch (RuntimeException | LinkageError exception) {
            // After a scheduling failure, the flag is reset and the session dropped, so the next
            // request starts fresh.
            session.pending.set(false);
            sessions.remove(id, session);
            warnOnce("A player shader update could not be scheduled by the server.");
        }
    }

    public void requestMountUpdate(Entity mount) {
        if (closed || mount == null || !active(settings.get())) return;
        for (Entity passenger : mount.getPassengers()) {
            if (passenger instanceof Player player) requestUpdate(player);
        }
    }

    /**
     * True when any named condition appears in the active rules, and false whenever shaders are
     * inactive.
     */
    boolean uses(String... conditions) {
        Settings current = settings.get();
        if (!active(current)) return false;
        Set<String> dependencies = current.rules.conditions();
        for (String condition : conditions) if (dependencies.contains(condition)) return true;
        return false;
    }

    boolean isActive() {
        return !closed && active(settings.get());
    }

    void optionalEventFailure(String name) {
        warnOnce("The optional shader event " + name + " could not be used by the server.");
    }

    void activity(Player player, String... conditions) {
        // Placeholder and permission results may change with any activity, so rules using them
        // update on every reported activity.
        if (uses("placeholder", "permission") || uses(conditions)) requestUpdate(player);
    }

    void worldChanged(World world, boolean resetFreezing) {
        if (closed || !active(settings.get())) return;
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            try {
                // Each player is handled on their own scheduler. The world is checked again inside
                // the task because the player may have moved between scheduling and running.
                scheduler.execute(player, () -> {
                    if (closed || player.getWorld() != world) return;
                    if (resetFreezing) resetTransitions(player);
                    requestUpdate(player);
                }, () -> {
                });
            } catch (RuntimeException | LinkageError exception) {
                warnOnce("A player shader update could not be scheduled by the server.");
            }
        }
    }

    /**
     * Clears powder-snow and freeze tracking and cancels any pending freeze check.
     * freezeInitialized stays set, so contact is not re-read from the block beneath the player.
     */
    void resetTransitions(Player player) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null || session.player != player) return;
        session.powderSnowContact = false;
        session.freezeAttempted = false;
        session.freezeObservation = Integer.MIN_VALUE;
        session.cancelFreeze();
    }

    void contact(Player player, Material material) {
        if (!uses("frozen", "onfire", "placeholder")) return;
        Session session = sessions.get(player.getUniqueId());
        if (session == null || session.player != player) {
            requestUpdate(player);
            return;
        }

        boolean changed = false;
        // Only the first powder-snow contact after being out of it counts. It re-arms the one-time
        // freeze check.
        if (material == Material.POWDER_SNOW && !session.powderSnowContact) {
            session.powderSnowContact = true;
            session.freezeAttempted = false;
            session.cancelFreeze();
            changed = true;
        }
        // An update is also requested when the cached frozen or on-fire state no longer matches
        // the player.
        if ((uses("frozen", "placeholder") && session.frozen != player.isFrozen())
                || (uses("onfire", "placeholder") && session.onFire != player.getFireTicks() > 0)) {
            changed = true;
        }
        if (changed) requestUpdate(player);
    }

    private void update(Session session) {
        // The flag is cleared first, so a request arriving during this update schedules another
        // one instead of being lost.
        session.pending.set(false);
        // A session that has been replaced or removed does nothing.
        if (sessions.get(session.player.getUniqueId()) != session) return;
        Settings current = settings.get();
        // Once closed, inactive or offline, the session's effects are removed and the session
        // leaves the map.
        if (closed || !active(current) || !session.player.isOnline()) {
            session.cancelTransitions();
            cleanup(session);
            sessions.remove(session.player.getUniqueId(), session);
            return;
        }

        try {
            // A dead player or a world where WorldAccessPolicy disables the plugin gets an empty
            // set, which removes every shader effect.
            boolean allowed = !session.player.isDead() && WorldAccessPolicy.isEnabled(session.player.getWorld());
            Set<String> desired = allowed
                    ? current.rules.evaluate(new BukkitShaderContext(session.player, current.config, this::warnOnce))
                    : Set.of();
            session.effects.synchronize(desired, session.access());
            if (allowed) planTransitions(session, current); else session.cancelTransitions();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            warnOnce("Postprocessing shaders were deactivated because the player effects API or a condition could not be used.");
            // compareAndSet lets only the first failure against this snapshot deactivate shaders.
            // Each other session then updates, finds the settings inactive and cleans itself up.
            if (settings.compareAndSet(current, new Settings(null, null, current.config))) {
                events.shutdown();
                sessions.values().forEach(other -> requestUpdate(other.player));
            }
            session.cancelTransitions();
            cleanup(session);
        }
    }

    private void planTransitions(Session session, Settings current) {
        Set<String> dependencies = current.rules.conditions();
        Player player = session.player;
        // The player's ticks lived serve as the clock for fireAt.
        long now = player.getTicksLived();
        if (!dependencies.contains("onfire") && !dependencies.contains("placeholder")) {
            session.cancelFire();
        } else {
            int remaining = player.getFireTicks();
            session.onFire = remaining > 0;
            // Example: 40 fire ticks at 1000 ticks lived gives end 1041 and a check in 41 ticks. A
            // check is re-armed only when end moves by more than one tick.
            long end = now + Math.max(0, remaining) + 1L;
            if (remaining <= 0) {
                session.cancelFire();
            } else if (session.fireCheck == null || Math.abs(session.fireAt - end) > 1L) {
                session.cancelFire();
                session.fireAt = end;
                session.fireCheck = scheduler.schedule(player, remaining + 1L, () -> {
                    session.fireCheck = null;
                    requestUpdate(player);
                }, () -> sessions.remove(player.getUniqueId(), session));
            }
        }

        if (!dependencies.contains("frozen") && !dependencies.contains("placeholder")) {
            session.cancelFreeze();
            return;
        }
        int ticks = player.getFreezeTicks();
        // At least 1, so the delay arithmetic below never works with a zero or negative maximum.
        int maximum = Math.max(1, player.getMaxFreezeTicks());
        session.frozen = player.isFrozen();
        // On the first plan, contact is read from the block at the player's location. After that,
        // only contact and resetTransitions change it.
        if (!session.freezeInitialized) {
            session.powderSnowContact = player.getLocation().getBlock().getType() == Material.POWDER_SNOW;
            session.freezeInitialized = true;
        }
        if (session.powderSnowContact && !session.frozen && !session.freezeAttempted) {
            session.freezeAttempted = true;
            // In powder snow but not yet frozen, one check runs when the ticks should reach the
            // maximum. For example, maximum 140 and ticks 20 give a delay of 121. freezeAttempted
            // stops this from being re-armed on every update.
            scheduleFreeze(session, Math.max(1L, (long) maximum - ticks + 1L));
        } else if (!session.powderSnowContact && session.frozen && session.freezeObservation != ticks) {
            session.freezeObservation = ticks;
            // Out of powder snow but still frozen, the delay is (ticks - maximum + 2) / 2 + 1. For
            // example, ticks 150 with maximum 140 give 7. freezeObservation prevents re-arming for
            // an unchanged tick count.
            scheduleFreeze(session, Math.max(1L, (((long) ticks) - maximum + 2L) / 2L + 1L));
        } else if (!session.frozen && !session.powderSnowContact) {
            session.cancelFreeze();
        }
    }

    private void scheduleFreeze(Session session, long delay) {
        // At most one freeze check is pending per session.
        session.cancelFreeze();
        session.freezeCheck = scheduler.schedule(session.player, delay, () -> {
            session.freezeCheck = null;
            requestUpdate(session.player);
        }, () -> sessions.remove(session.player.getUniqueId(), session));
    }

    private void cleanup(Session session) {
        try {
            // Effects are removed through the bridge and then flushed. Failures are logged once
            // instead of propagating, because cleanup runs on quit, on shutdown and after errors.
            session.effects.clear(session.access());
            session.bridge.flush(session.player);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            warnOnce("Some BetterHorses postprocessing effects could not be removed by the server API.");
        }
    }

    public void shutdown() {
        // Setting closed first makes requestUpdate, update and queued world tasks stop before
        // sessions are torn down.
        closed = true;
        events.shutdown();
        sessions.values().forEach(session -> {
            session.cancelTransitions();
            // Each player's cleanup is handed to the scheduler through cleanupOnShutdown rather
            // than run here.
            scheduler.cleanupOnShutdown(session.player, () -> cleanup(session));
        });
        sessions.clear();
    }

    private static boolean active(Settings settings) {
        // An empty rule set counts as inactive, just like missing access or rules.
        return settings != null && settings.access != null && settings.rules != null && !settings.rules.isEmpty();
    }

    private void warnOnce(String warning) {
        // The size check comes first, so at most 64 distinct warnings are logged between reloads.
        if (warnings.size() < 64 && warnings.add(warning)) plugin.getLogger().warning("[Shaders] " + warning);
    }

    private record Settings(PostEffectAccess access, ShaderRuleEngine rules, FileConfiguration config) {
    }

    private static final class Session {
        final Player player;
        final PostEffectAccess bridge;
        final ShaderEffectState effects = new ShaderEffectState();
        final AtomicBoolean pending = new AtomicBoolean();
        /**
         * Each handle comes from scheduler.schedule, and the cancel methods run it before clearing
         * the field.
         */
        Runnable fireCheck;
        Runnable freezeCheck;
        long fireAt;
        boolean onFire;
        boolean frozen;
        boolean powderSnowContact;
        boolean freezeInitialized;
        boolean freezeAttempted;
        /**
         * Integer.MIN_VALUE marks that no frozen tick count has been observed yet.
         */
        int freezeObservation = Integer.MIN_VALUE;

        Session(Player player, PostEffectAccess bridge) {
            this.player = player;
            this.bridge = bridge;
        }

        void cancelFire() {
            if (fireCheck != null) fireCheck.run();
            fireCheck = null;
        }

        void cancelFreeze() {
            if (freezeCheck != null) freezeCheck.run();
            freezeCheck = null;
        }

        void cancelTransitions() {
            cancelFire();
            cancelFreeze();
        }

        ShaderEffectState.Effects access() {
            // Binds the bridge and player, so ShaderEffectState works only with string keys.
            return new ShaderEffectState.Effects() {
                @Override
                public List<String> values() throws ReflectiveOperationException {
                    return bridge.values(player);
                }

                @Override
                public boolean add(String key) throws ReflectiveOperationException {
                    return bridge.add(player, key);
                }

                @Override
                public boolean remove(String key) throws ReflectiveOperationException {
                    return bridge.remove(player, key);
                }
            };
        }
    }
}
