// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.event.Cancellable;
import org.bukkit.event.world.WorldEvent;

public class ThunderChangeEvent extends WorldEvent implements Cancellable {
    private final boolean to;
    private boolean cancelled;

    public ThunderChangeEvent(World world, boolean to) {
        super(world);
        this.to = to;
    }

    public boolean toThunderState() {
        return to;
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
