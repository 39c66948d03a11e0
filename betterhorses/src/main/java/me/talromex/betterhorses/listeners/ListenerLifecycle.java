package me.talromex.betterhorses.listeners;

/** A listener that follows configuration reloads and is shut down with the plug-in. */
public interface ListenerLifecycle {
    void onConfigurationReload();

    void shutdown();
}
