// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.event;

public abstract class Event {
    /** An event class that declares no handler list of its own has one kept for it. */
    public HandlerList getHandlers() {
        return HandlerList.of(getClass());
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
