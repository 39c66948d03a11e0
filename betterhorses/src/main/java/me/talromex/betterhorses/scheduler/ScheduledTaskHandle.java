package me.talromex.betterhorses.scheduler;

/** A scheduled task. It is done once it ran (when it runs once) or was cancelled. */
public interface ScheduledTaskHandle {
    void cancel();

    boolean isCancelled();

    boolean isDone();
}
