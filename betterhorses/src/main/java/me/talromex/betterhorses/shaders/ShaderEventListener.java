/*
 * Listens to player, mount and weather events and forwards each one to the post-processing
 * manager. Depending on the event, it sends an update request, an activity with the condition
 * names it touches, a world change, or a reset of transitions followed by an update. synchronize
 * keeps the handlers registered exactly while the manager reports active. shutdown removes them
 * all, including the one added by reflection. Every handler runs at MONITOR, after other plug-ins
 * have acted, and most of them skip cancelled events.
 */
package me.talromex.betterhorses.shaders;

import io.papermc.paper.event.entity.EntityInsideBlockEvent;

import me.talromex.betterhorses.BetterHorses;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.entity.EntityMountEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.EntityToggleSwimEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.event.weather.ThunderChangeEvent;
import org.bukkit.event.weather.WeatherChangeEvent;

/** Passes the server events that change shader conditions on to the manager, while shaders are active. */
final class ShaderEventListener implements Listener {
    private static final String INSIDE_BLOCK_EVENT = "io.papermc.paper.event.entity.EntityInsideBlockEvent";

    private final BetterHorses plugin;
    private final PostProcessingManager manager;
    /**
     * Guarded by this object's lock. synchronize compares it with manager.isActive(), so repeated
     * calls do nothing when nothing has changed.
     */
    private boolean registered;

    ShaderEventListener(BetterHorses plugin, PostProcessingManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    /** Registers while the manager is active and unregisters while it is not. */
    synchronized void synchronize() {
        // Returns early when the registration already matches the manager's state, so
        // registerEvents never adds duplicate handlers.
        if (manager.isActive() == registered) return;
        if (registered) {
            shutdown();
            return;
        }
        registered = true;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // The inside-block event exists only on newer servers, so it is looked up by name.
        try {
            // The class is looked up without running its static initializer. On servers that lack
            // it, the lookup throws, the catch below reports the failure, and the annotated
            // handlers stay registered.
            Class<? extends Event> type = Class.forName(INSIDE_BLOCK_EVENT, false, plugin.getClass().getClassLoader())
                    .asSubclass(Event.class);
            // The final true makes Bukkit skip cancelled events, as the annotated handlers do. The
            // executor receives a plain Event, hence the instanceof check before the block is
            // read.
            plugin.getServer().getPluginManager().registerEvent(type, this, EventPriority.MONITOR, (ignored, event) -> {
                if (event instanceof EntityInsideBlockEvent inside && inside.getEntity() instanceof Player player) {
                    manager.contact(player, inside.getBlock().getType());
                }
            }, plugin, true);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            manager.optionalEventFailure("EntityInsideBlockEvent");
        }
    }

    synchronized void shutdown() {
        // Removes every handler registered for this listener object, the reflected inside-block
        // one included.
        HandlerList.unregisterAll(this);
        registered = false;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMount(EntityMountEvent event) {
        // Mounting or dismounting changes the riding state, so the player's whole shader set is
        // recomputed.
        if (event.getEntity() instanceof Player player) manager.requestUpdate(player);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDismount(EntityDismountEvent event) {
        if (event.getEntity() instanceof Player player) manager.requestUpdate(player);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSneak(PlayerToggleSneakEvent event) {
        // The condition name passed to activity tells the manager which condition this change may
        // affect.
        manager.activity(event.getPlayer(), "sneaking");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSprint(PlayerToggleSprintEvent event) {
        manager.activity(event.getPlayer(), "sprinting");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFlight(PlayerToggleFlightEvent event) {
        manager.activity(event.getPlayer(), "flying");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSwim(EntityToggleSwimEvent event) {
        if (event.getEntity() instanceof Player player) manager.activity(player, "swimming");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGlide(EntityToggleGlideEvent event) {
        if (event.getEntity() instanceof Player player) manager.activity(player, "gliding");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameMode(PlayerGameModeChangeEvent event) {
        // A new game mode can end or start flight with no toggle event.
        manager.activity(event.getPlayer(), "gamemode", "flying");
    }

    /** Only a move into another block can change the biome, or end a powder snow contact. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        // Compares block coordinates. A step from x 10.2 to 10.8 is ignored, while a step to 11.1
        // reports a biome check.
        if (event.getTo() != null && (event.getFrom().getBlockX() != event.getTo().getBlockX()
                || event.getFrom().getBlockY() != event.getTo().getBlockY()
                || event.getFrom().getBlockZ() != event.getTo().getBlockZ())) {
            manager.activity(event.getPlayer(), "biome");
            // Stepping from powder snow into any other block resets transitions, because contact
            // is otherwise reported only while the player is inside the block.
            if (event.getFrom().getBlock().getType() == Material.POWDER_SNOW
                    && event.getTo().getBlock().getType() != Material.POWDER_SNOW) reset(event.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCombust(EntityCombustEvent event) {
        if (event.getEntity() instanceof Player player) manager.requestUpdate(player);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        // A world change, respawn or teleport goes through reset, which drops running transitions
        // before the fresh update.
        reset(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        reset(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        reset(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        // Death is reported as an update, not a reset; the later respawn performs the reset.
        manager.requestUpdate(event.getEntity());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onWeather(WeatherChangeEvent event) {
        // Weather belongs to a world, so the manager gets the world rather than a player.
        manager.worldChanged(event.getWorld(), false);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onThunder(ThunderChangeEvent event) {
        manager.worldChanged(event.getWorld(), false);
    }

    private void reset(Player player) {
        manager.resetTransitions(player);
        manager.requestUpdate(player);
    }
}
