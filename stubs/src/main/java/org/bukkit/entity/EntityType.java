// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.NamespacedKey;

/** The mount types, each with its key and the class the host makes for it; other entities are UNKNOWN. */
public enum EntityType {
    HORSE(Horse.class), DONKEY(Donkey.class), MULE(Mule.class), SKELETON_HORSE(SkeletonHorse.class),
    ZOMBIE_HORSE(ZombieHorse.class), CAMEL(Camel.class), LLAMA(Llama.class), UNKNOWN(null);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }

    public NamespacedKey getKey() {
        return new NamespacedKey("minecraft", name().toLowerCase(Locale.ROOT));
    }

    static EntityType of(Entity entity) {
        for (EntityType type : values()) {
            if (type.entityClass != null && type.entityClass.isInstance(entity)) return type;
        }
        return UNKNOWN;
    }
}
