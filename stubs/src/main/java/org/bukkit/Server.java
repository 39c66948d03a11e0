// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.help.HelpMap;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The in-memory server: worlds, online players, plug-ins, commands and the tick loop. */
public class Server {
    private final File pluginsFolder;
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final HelpMap helpMap = new HelpMap();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final List<Player> players = new ArrayList<>();
    private final Logger logger = Logger.getLogger("Server");
    private String bukkitVersion = "26.3-R0.1-SNAPSHOT";

    /** A new server becomes the one that {@link Bukkit} serves. */
    public Server(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        // Each new server replaces the last one in Bukkit, whereas Bukkit.setServer refuses a
        // second server with an exception.
        Bukkit.setServer(this);
    }

    public File getPluginsFolder() {
        return pluginsFolder;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public CommandMap getCommandMap() {
        return commandMap;
    }

    public HelpMap getHelpMap() {
        return helpMap;
    }

    public Logger getLogger() {
        return logger;
    }

    public String getBukkitVersion() {
        return bukkitVersion;
    }

    public void setBukkitVersion(String version) {
        bukkitVersion = version;
    }

    public List<World> getWorlds() {
        return List.copyOf(worlds.values());
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public World createWorld(String name, World.Environment environment) {
        return worlds.computeIfAbsent(name, key -> new World(key, environment));
    }

    public Collection<? extends Player> getOnlinePlayers() {
        // A copy taken now, unlike Bukkit servers, which return a live unmodifiable view of the
        // online players.
        return List.copyOf(players);
    }

    /** A player joins at the first world's spawn point. */
    public Player join(String name) {
        World world = worlds.values().iterator().next();
        Player player = new Player(this, name);
        players.add(player);
        player.addToWorld(new Location(world, 0.5, 64, 0.5));
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player);
        player.setOnline(false);
        player.remove();
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        return commandMap.dispatch(sender, commandLine);
    }

    /** Runs the given number of ticks: due tasks first, then every entity in a loaded chunk. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
            for (World world : getWorlds()) {
                for (Entity entity : world.getEntities()) {
                    entity.tick();
                }
            }
        }
    }
}
