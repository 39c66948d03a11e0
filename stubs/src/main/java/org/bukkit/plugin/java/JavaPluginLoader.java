// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.help.GenericCommandHelpTopic;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

/** Reads plugin.yml: name, main class, permissions with their defaults, and commands. */
public final class JavaPluginLoader {
    private JavaPluginLoader() {
    }

    /**
     * Bukkit rejects a plugin.yml that lacks name, version or main, but here a missing key becomes
     * the text null and version is never read.
     */
    public static JavaPlugin load(Server server, File file) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, JavaPluginLoader.class.getClassLoader());
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) throw new FileNotFoundException("No plugin.yml in " + file);
        Map<String, Object> description;
        try (InputStream input = descriptor.openStream()) {
            description = map(new Yaml().load(input));
        }
        String name = String.valueOf(description.get("name"));
        JavaPlugin plugin = loader.loadClass(String.valueOf(description.get("main"))).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
        plugin.init(server, name, new File(server.getPluginsFolder(), name), loader);
        map(description.get("permissions")).forEach((permission, properties) -> server.getPluginManager()
                .addPermission(permission, String.valueOf(map(properties).getOrDefault("default", "op"))));
        // Unlike Bukkit, this ignores the aliases, permission and permission-message keys of each
        // command.
        map(description.get("commands")).forEach((label, value) -> {
            Map<String, Object> properties = map(value);
            PluginCommand command = new PluginCommand(label, plugin);
            command.setDescription(String.valueOf(properties.getOrDefault("description", "")));
            command.setUsage(String.valueOf(properties.getOrDefault("usage", "/" + label)));
            plugin.addCommand(command);
            server.getCommandMap().register(name.toLowerCase(Locale.ROOT), command);
            server.getHelpMap().addTopic(new GenericCommandHelpTopic(command));
        });
        return plugin;
    }

    public static void setEnabled(Plugin plugin, boolean enabled) {
        ((JavaPlugin) plugin).setEnabled(enabled);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
    }
}
