// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A scheduled task; a period of 0 runs it once. */
public class BukkitTask {
    final Plugin owner;
    final Runnable action;
    final long period;
    final int id;
    long nextRun;
    boolean finished;
    private boolean cancelled;

    BukkitTask(Plugin owner, Runnable action, long nextRun, long period, int id) {
        this.owner = owner;
        this.action = action;
        this.nextRun = nextRun;
        this.period = period;
        this.id = id;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
