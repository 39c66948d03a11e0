// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package com.destroystokyo.paper.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.entity.EntityEvent;

/** Fired when an entity leaves its world: removed, or its chunk unloaded. */
public class EntityRemoveFromWorldEvent extends EntityEvent {
    public EntityRemoveFromWorldEvent(Entity entity) {
        super(entity);
    }
}
