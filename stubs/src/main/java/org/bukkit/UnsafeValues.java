// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit;

import org.bukkit.attribute.Attributable;
import org.bukkit.entity.EntityType;

/** Paper's server internals: here only the attributes that each entity type starts with. */
public class UnsafeValues {
    /** A new entity of the keyed type, outside any world, holds its type's default attributes. */
    public Attributable getDefaultEntityAttributes(NamespacedKey key) {
        for (EntityType type : EntityType.values()) {
            if (type.getKey().equals(key) && type.getEntityClass() != null) {
                try {
                    return (Attributable) type.getEntityClass().getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException failure) {
                    throw new IllegalStateException(failure);
                }
            }
        }
        throw new IllegalArgumentException("No default attributes for " + key);
    }
}
