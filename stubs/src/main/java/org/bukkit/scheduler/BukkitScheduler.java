// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the main thread as the server ticks; a delay below one tick means the next tick. */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    public BukkitTask runTaskLater(Plugin plugin, Runnable action, long delay) {
        return runTaskTimer(plugin, action, delay, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable action, long delay, long period) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        BukkitTask task = new BukkitTask(plugin, action, currentTick + Math.max(1, delay), Math.max(0, period), nextId++);
        tasks.add(task);
        return task;
    }

    public void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.owner == plugin).forEach(BukkitTask::cancel);
        tasks.removeIf(task -> task.isCancelled() || task.finished);
    }

    public List<BukkitTask> getPendingTasks() {
        return tasks.stream().filter(task -> !task.isCancelled() && !task.finished).toList();
    }

    /** Stand-in hook, one tick: runs the tasks now due in the order they fall due. */
    public void tick() {
        currentTick++;
        List<BukkitTask> due = tasks.stream().filter(task -> task.nextRun <= currentTick)
                .sorted(Comparator.comparingLong((BukkitTask task) -> task.nextRun).thenComparingInt(task -> task.id)).toList();
        for (BukkitTask task : due) {
            if (task.isCancelled()) continue;
            if (task.period > 0) task.nextRun += task.period; else task.finished = true;
            try {
                task.action.run();
            } catch (RuntimeException | LinkageError failure) {
                Logger.getLogger("Server").log(Level.WARNING, "Task " + task.id + " of " + task.owner.getName() + " failed", failure);
            }
        }
        tasks.removeIf(task -> task.isCancelled() || task.finished);
    }
}
