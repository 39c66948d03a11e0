// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPluginLoader;

/** Loads, enables and disables plug-ins, keeps their permissions, registers handlers and calls events. */
public class PluginManager {
    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /** Loads a plug-in jar, or a folder of classes, by its plugin.yml. */
    public Plugin loadPlugin(File file) throws IOException, ReflectiveOperationException {
        Plugin plugin = JavaPluginLoader.load(server, file);
        plugins.put(plugin.getName(), plugin);
        return plugin;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** PlaceholderAPI counts as enabled once the host registers a resolver. */
    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null ? plugin.isEnabled() : name.equals("PlaceholderAPI") && PlaceholderAPI.hasResolvers();
    }

    /** A plug-in whose enabling fails is logged and disabled. */
    public void enablePlugin(Plugin plugin) {
        try {
            JavaPluginLoader.setEnabled(plugin, true);
        } catch (RuntimeException | LinkageError failure) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), failure);
            disablePlugin(plugin);
        }
    }

    /** Disables the plug-in, then cancels its tasks and drops its handlers. */
    public void disablePlugin(Plugin plugin) {
        try {
            JavaPluginLoader.setEnabled(plugin, false);
        } catch (RuntimeException | LinkageError failure) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), failure);
        }
        server.getScheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
    }

    public void addPermission(String name, String defaultValue) {
        permissionDefaults.put(name, defaultValue);
    }

    public String getPermissionDefault(String name) {
        return permissionDefaults.get(name);
    }

    /** Registers each method marked as an event handler; it only sees events of its parameter's type. */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            Class<? extends Event> type = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            registerEvent(type, listener, handler.priority(), (target, event) -> {
                if (!type.isInstance(event)) return;
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException failure) {
                    throw new IllegalStateException(failure.getCause());
                } catch (IllegalAccessException failure) {
                    throw new IllegalStateException(failure);
                }
            }, plugin, handler.ignoreCancelled());
        }
    }

    public void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        handlers(type).register(new RegisteredListener(listener, executor, priority, plugin, ignoreCancelled));
    }

    /** The list that the type or its nearest superclass declares, as the event's own getHandlers gives it. */
    private static HandlerList handlers(Class<? extends Event> type) {
        for (Class<?> owner = type; owner != Event.class; owner = owner.getSuperclass()) {
            try {
                Method method = owner.getDeclaredMethod("getHandlerList");
                if (Modifier.isStatic(method.getModifiers())) return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException ignored) {
                // Try the superclass.
            } catch (ReflectiveOperationException failure) {
                throw new IllegalArgumentException("Unusable handler list of " + owner.getName(), failure);
            }
        }
        return HandlerList.of(type);
    }

    /** Each enabled handler in priority order; a handler's failure is logged and the others still run. */
    public void callEvent(Event event) {
        for (RegisteredListener handler : event.getHandlers().getRegisteredListeners()) {
            if (!handler.getPlugin().isEnabled()) continue;
            try {
                handler.callEvent(event);
            } catch (RuntimeException | LinkageError failure) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + handler.getPlugin().getName(), failure);
            }
        }
    }
}
