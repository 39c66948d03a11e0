// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit;

import java.util.List;

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;
import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;

/** A 16 by 16 column of a world; unloading drops its non-persistent entities. */
public class Chunk {
    private final World world;
    private final int x;
    private final int z;
    private boolean loaded = true;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isEntitiesLoaded() {
        // Tied to the chunk's own flag, unlike Paper, where a chunk's entities can load after the
        // chunk itself.
        return loaded;
    }

    public Entity[] getEntities() {
        // Players are left out, unlike Bukkit, whose chunk entity list includes the players inside
        // it.
        return inside().toArray(Entity[]::new);
    }

    private List<Entity> inside() {
        return world.placed().stream()
                .filter(entity -> !(entity instanceof Player) && entity.getLocation().getChunk() == this).toList();
    }

    public boolean unload() {
        if (!loaded) return false;
        List<Entity> entities = inside();
        Bukkit.getPluginManager().callEvent(new ChunkUnloadEvent(this));
        Bukkit.getPluginManager().callEvent(new EntitiesUnloadEvent(this, entities));
        loaded = false;
        for (Entity entity : entities) {
            if (entity.isPersistent()) {
                Bukkit.getPluginManager().callEvent(new EntityRemoveFromWorldEvent(entity));
            } else {
                entity.remove();
            }
        }
        return true;
    }

    public boolean load() {
        if (loaded) return false;
        loaded = true;
        List<Entity> entities = inside();
        entities.forEach(entity -> Bukkit.getPluginManager().callEvent(new EntityAddToWorldEvent(entity)));
        Bukkit.getPluginManager().callEvent(new EntitiesLoadEvent(this, entities));
        return true;
    }
}
