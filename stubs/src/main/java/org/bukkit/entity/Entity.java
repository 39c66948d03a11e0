// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;
import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;

import io.papermc.paper.event.entity.EntityInsideBlockEvent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.entity.EntityMountEvent;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.persistence.PersistentDataContainer;

/** Any entity: its place, passengers and vehicle, persistent data, fire and freezing. */
public abstract class Entity {
    private final UUID uniqueId = UUID.randomUUID();
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final List<Entity> passengers = new ArrayList<>();
    Location location;
    private Entity vehicle;
    private boolean added;
    private boolean removed;
    private boolean persistent = true;
    private boolean visibleByDefault = true;
    private boolean silent;
    private boolean gravity = true;
    private int ticksLived;
    private int fireTicks;
    private int freezeTicks;

    static void call(Event event) {
        Bukkit.getPluginManager().callEvent(event);
    }

    public EntityType getType() {
        return EntityType.of(this);
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public World getWorld() {
        return getLocation().getWorld();
    }

    /** A passenger stands where its vehicle stands. */
    public Location getLocation() {
        return vehicle != null ? vehicle.getLocation() : location.clone();
    }

    /** Stand-in hook: sets where the entity stands, with no event. */
    public void setLocation(Location location) {
        this.location = location.clone();
    }

    /** Stand-in hook: places the entity in the location's world, as the server does. */
    public void addToWorld(Location at) {
        location = at.clone();
        added = true;
        removed = false;
        at.getWorld().track(this, true);
        call(new EntityAddToWorldEvent(this));
    }

    public boolean isValid() {
        return added && !isDead() && getLocation().getChunk().isLoaded();
    }

    public boolean isDead() {
        return removed;
    }

    public void remove() {
        if (removed || !added) return;
        leaveVehicle();
        getPassengers().forEach(this::removePassenger);
        added = false;
        removed = true;
        location.getWorld().track(this, false);
        call(new EntityRemoveFromWorldEvent(this));
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public boolean isVisibleByDefault() {
        return visibleByDefault;
    }

    public void setVisibleByDefault(boolean visible) {
        visibleByDefault = visible;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public Entity getVehicle() {
        return vehicle;
    }

    /** Fires the mount event; a cancelled one mounts nothing. */
    public boolean addPassenger(Entity passenger) {
        // An entity offered as its own passenger gives false here, while Bukkit throws an
        // exception for it.
        if (passenger == this || passenger.vehicle == this) return false;
        EntityMountEvent event = new EntityMountEvent(passenger, this);
        call(event);
        if (event.isCancelled()) return false;
        passenger.leaveVehicle();
        passengers.add(passenger);
        passenger.vehicle = this;
        return true;
    }

    /** Fires the dismount event; a cancelled one keeps the passenger. */
    public boolean removePassenger(Entity passenger) {
        if (!passengers.contains(passenger)) return false;
        EntityDismountEvent event = new EntityDismountEvent(passenger, this);
        call(event);
        if (event.isCancelled()) return false;
        passenger.location = getLocation();
        passengers.remove(passenger);
        passenger.vehicle = null;
        return true;
    }

    public boolean leaveVehicle() {
        return vehicle != null && vehicle.removePassenger(this);
    }

    /**
     * An entity that carries passengers or has been removed is still moved here, while Bukkit
     * returns false for it.
     */
    public boolean teleport(Location to) {
        EntityTeleportEvent event = new EntityTeleportEvent(this, getLocation(), to.clone());
        call(event);
        if (event.isCancelled()) return false;
        moveTo(event.getTo());
        return true;
    }

    void moveTo(Location to) {
        leaveVehicle();
        World from = getWorld();
        location = to.clone();
        if (added && from != to.getWorld()) {
            from.track(this, false);
            to.getWorld().track(this, true);
        }
    }

    public int getTicksLived() {
        return ticksLived;
    }

    public int getFireTicks() {
        return fireTicks;
    }

    public void setFireTicks(int ticks) {
        fireTicks = ticks;
    }

    /** Stand-in hook: the server sets the entity on fire (a burning attack, a flame arrow, lightning) unless the event is cancelled. */
    public void combust(int seconds) {
        EntityCombustEvent event = new EntityCombustEvent(this, seconds);
        call(event);
        if (!event.isCancelled()) fireTicks = Math.max(fireTicks, event.getDuration() * 20);
    }

    public int getFreezeTicks() {
        return freezeTicks;
    }

    /**
     * Negative ticks are stored here, while Bukkit rejects them with an exception.
     */
    public void setFreezeTicks(int ticks) {
        freezeTicks = ticks;
    }

    public int getMaxFreezeTicks() {
        return 140;
    }

    public boolean isFrozen() {
        return freezeTicks >= getMaxFreezeTicks();
    }

    /** Stand-in hook, one server tick: fire burns down; powder snow freezes, elsewhere thaws by two. */
    public void tick() {
        ticksLived++;
        if (fireTicks > 0) fireTicks--;
        Block block = getLocation().getBlock();
        if (block.getType() == Material.POWDER_SNOW) {
            call(new EntityInsideBlockEvent(this, block));
            freezeTicks = Math.min(getMaxFreezeTicks(), freezeTicks + 1);
        } else {
            freezeTicks = Math.max(0, freezeTicks - 2);
        }
    }
}
