package me.talromex.betterhorses;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.RegisteredListener;

/** The plug-in loaded from its plugin.yml and enabled on the stand-in server, as a server does it. */
public final class PluginFixture implements AutoCloseable {
    public final Server server;
    public final World world;
    public final BetterHorses plugin;

    private PluginFixture(Path folder, Consumer<YamlConfiguration> settings) throws Exception {
        // A test that failed before closing its fixture leaves no plug-in running into the next one.
        if (BetterHorses.getInstance() != null) {
            BetterHorses.getInstance().getServer().getPluginManager().disablePlugin(BetterHorses.getInstance());
        }
        server = new Server(folder.toFile());
        world = server.createWorld("world", World.Environment.NORMAL);
        YamlConfiguration config = new YamlConfiguration();
        try (InputStream defaults = PluginFixture.class.getResourceAsStream("/config.yml")) {
            config.loadFromString(new String(defaults.readAllBytes(), StandardCharsets.UTF_8));
        }
        settings.accept(config);
        config.save(folder.resolve("BetterHorses/config.yml").toFile());
        plugin = (BetterHorses) server.getPluginManager().loadPlugin(new File("target/classes"));
        server.getPluginManager().enablePlugin(plugin);
    }

    /** Enables the plug-in with its default config.yml changed by the given settings. */
    public static PluginFixture start(Path folder, Consumer<YamlConfiguration> settings) throws Exception {
        return new PluginFixture(folder, settings);
    }

    public static PluginFixture start(Path folder) throws Exception {
        return start(folder, config -> { });
    }

    public Location at(double x, double z) {
        return new Location(world, x, 64, z);
    }

    /** The plug-in's registered listener of the given class, as another part would be handed it. */
    public <T extends Listener> T listener(Class<T> type) {
        return HandlerList.getRegisteredListeners(plugin).stream().map(RegisteredListener::getListener)
                .filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    /** Changes config.yml and runs /horse reload as an operator would. */
    public void reload(Consumer<YamlConfiguration> settings) throws Exception {
        File file = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        settings.accept(config);
        config.save(file);
        server.dispatchCommand(server.getConsoleSender(), "horse reload");
    }

    @Override
    public void close() {
        server.getPluginManager().disablePlugin(plugin);
    }
}
