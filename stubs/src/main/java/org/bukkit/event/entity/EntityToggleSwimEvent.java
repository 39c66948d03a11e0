// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class EntityToggleSwimEvent extends EntityEvent implements Cancellable {
    private final boolean swimming;
    private boolean cancelled;

    public EntityToggleSwimEvent(LivingEntity entity, boolean swimming) {
        super(entity);
        this.swimming = swimming;
    }

    public boolean isSwimming() {
        return swimming;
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
