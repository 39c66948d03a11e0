/*
 * Wraps the Bukkit scheduler so that callers get a handle which reports done and cancelled states.
 * Each public method passes its work to schedule. schedule builds a Task and wraps the action in a
 * body that checks the entity first. It then hands that body to runTaskLater or runTaskTimer. The
 * action receives its own handle, so a repeating task can cancel itself from inside.
 */
package me.talromex.betterhorses.scheduler;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Entity, global and region tasks on the server's scheduler. Delays below one tick run on the
 * next tick. An entity task whose entity is no longer valid when it is due runs its retired
 * callback instead, and ends.
 */
public final class BetterHorsesScheduler {
    private final Plugin plugin;

    public BetterHorsesScheduler(Plugin plugin) {
        this.plugin = plugin;
    }

    public ScheduledTaskHandle entity(Entity entity, long delay, Consumer<ScheduledTaskHandle> action, Runnable retired) {
        return schedule(entity, delay, 0, action, retired);
    }

    public ScheduledTaskHandle entityRepeating(Entity entity, long initialDelay, long period,
            Consumer<ScheduledTaskHandle> action, Runnable retired) {
        // A period of zero or less becomes one tick, because schedule reads a period of zero as
        // run-once.
        return schedule(entity, initialDelay, Math.max(1, period), action, retired);
    }

    public ScheduledTaskHandle global(Consumer<ScheduledTaskHandle> action) {
        return schedule(null, 1, 0, action, null);
    }

    public ScheduledTaskHandle region(Location location, long delay, Consumer<ScheduledTaskHandle> action) {
        return schedule(null, delay, 0, action, null);
    }

    private ScheduledTaskHandle schedule(Entity entity, long delay, long period,
            Consumer<ScheduledTaskHandle> action, Runnable retired) {
        Task task = new Task(period == 0);
        Runnable body = () -> {
            if (entity != null && !entity.isValid()) {
                task.finish();
                if (retired != null) retired.run();
                return;
            }
            // A run-once task is marked done before its action runs, so the action already sees
            // isDone as true.
            if (task.once) task.done = true;
            action.accept(task);
        };
        // Math.max(1, delay) turns a delay of 0 or -5 into one tick, so the body always runs on a
        // later tick.
        task.bukkit = period > 0
                ? Bukkit.getScheduler().runTaskTimer(plugin, body, Math.max(1, delay), period)
                : Bukkit.getScheduler().runTaskLater(plugin, body, Math.max(1, delay));
        return task;
    }

    private static final class Task implements ScheduledTaskHandle {
        private final boolean once;
        private volatile BukkitTask bukkit;
        private volatile boolean done;
        private volatile boolean cancelled;

        private Task(boolean once) {
            this.once = once;
        }

        private void finish() {
            done = true;
            bukkit.cancel();
        }

        @Override
        public void cancel() {
            cancelled = true;
            done = true;
            if (bukkit != null) bukkit.cancel();
        }

        @Override
        public boolean isCancelled() {
            // True when cancel was called, or when the Bukkit task was cancelled elsewhere while
            // this handle was not yet done. finish, cancel and a completed run-once all set done
            // first.
            return cancelled || bukkit.isCancelled() && !done;
        }

        @Override
        public boolean isDone() {
            return done || bukkit.isCancelled();
        }
    }
}
