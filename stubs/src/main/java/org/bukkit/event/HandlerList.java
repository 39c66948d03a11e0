// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.event;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The handlers of one event type, kept in priority order. */
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private static final Map<Class<?>, HandlerList> BY_CLASS = new ConcurrentHashMap<>();
    private final List<RegisteredListener> handlers = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    /** Stand-in hook: the list kept for an event class that declares none. */
    public static HandlerList of(Class<?> type) {
        return BY_CLASS.computeIfAbsent(type, ignored -> new HandlerList());
    }

    public synchronized void register(RegisteredListener listener) {
        handlers.add(listener);
        handlers.sort(Comparator.comparing(RegisteredListener::getPriority));
    }

    public RegisteredListener[] getRegisteredListeners() {
        return handlers.toArray(RegisteredListener[]::new);
    }

    public static void unregisterAll(Listener listener) {
        ALL.forEach(list -> list.handlers.removeIf(handler -> handler.getListener() == listener));
    }

    public static void unregisterAll(Plugin plugin) {
        ALL.forEach(list -> list.handlers.removeIf(handler -> handler.getPlugin() == plugin));
    }

    public static List<RegisteredListener> getRegisteredListeners(Plugin plugin) {
        return ALL.stream().flatMap(list -> Arrays.stream(list.getRegisteredListeners()))
                .filter(handler -> handler.getPlugin() == plugin).toList();
    }
}
