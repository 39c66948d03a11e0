// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.weather.ThunderChangeEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.inventory.ItemStack;

/** A world: its chunks, blocks, weather and the entities placed in it. */
public class World {
    public enum Environment { NORMAL, NETHER, THE_END, CUSTOM }

    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Environment environment;
    private final Map<Long, Chunk> chunks = new HashMap<>();
    private final Map<List<Integer>, Block> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private boolean storm;
    private boolean thundering;

    World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public boolean hasStorm() {
        return storm;
    }

    public void setStorm(boolean value) {
        WeatherChangeEvent event = new WeatherChangeEvent(this, value);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) storm = value;
    }

    public boolean isThundering() {
        return thundering;
    }

    public void setThundering(boolean value) {
        ThunderChangeEvent event = new ThunderChangeEvent(this, value);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) thundering = value;
    }

    public Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(((long) x << 32) | (z & 0xffffffffL), key -> new Chunk(this, x, z));
    }

    /** Chunks that something looked up, and those that entities stand in: an entity stands in a loaded chunk. */
    public Chunk[] getLoadedChunks() {
        entities.forEach(entity -> entity.getLocation().getChunk());
        return chunks.values().stream().filter(Chunk::isLoaded).toArray(Chunk[]::new);
    }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), key -> new Block(this, x, y, z));
    }

    /** Entities placed in this world whose chunk is loaded. */
    public List<Entity> getEntities() {
        return entities.stream().filter(entity -> entity.getLocation().getChunk().isLoaded()).toList();
    }

    /** Stand-in hook for {@link Entity}: places it here or takes it out. */
    public void track(Entity entity, boolean add) {
        entities.remove(entity);
        if (add) entities.add(entity);
    }

    List<Entity> placed() {
        return List.copyOf(entities);
    }

    /** Creates the entity, runs the consumer, fires the spawn event and then adds it unless cancelled. */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        T entity;
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            entity = constructor.newInstance();
        } catch (ReflectiveOperationException failure) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), failure);
        }
        entity.setLocation(new Location(this, location.getX(), location.getY(), location.getZ()));
        if (function != null) function.accept(entity);
        EntitySpawnEvent event = new EntitySpawnEvent(entity);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) entity.addToWorld(entity.getLocation());
        return entity;
    }

    public Item dropItem(Location location, ItemStack item, Consumer<? super Item> function) {
        return spawn(location, Item.class, dropped -> {
            dropped.setItemStack(item);
            if (function != null) function.accept(dropped);
        });
    }
}
