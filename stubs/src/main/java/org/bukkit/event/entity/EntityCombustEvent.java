// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** An entity catches fire other than from a block; the duration is in seconds. */
public class EntityCombustEvent extends EntityEvent implements Cancellable {
    private final int duration;
    private boolean cancelled;

    public EntityCombustEvent(Entity entity, int duration) {
        super(entity);
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
