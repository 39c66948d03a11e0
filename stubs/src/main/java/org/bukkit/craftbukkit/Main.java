// Stand-in server's example start (see README): plays the host's part in a short scene.
package org.bukkit.craftbukkit;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/** Loads the plug-in jar named on the command line, lets a player ride a horse and reload, and disables it. */
public final class Main {
    private Main() {
    }

    /**
     * Exactly one argument, a plug-in jar, is required, and any other count exits with status 2;
     * the server's own start instead takes its options and runs a full server.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar <server jar> <plug-in jar>");
            System.exit(2);
        }
        Server server = new Server(Files.createTempDirectory("plugins").toFile());
        World world = server.createWorld("world", World.Environment.NORMAL);
        PluginManager plugins = server.getPluginManager();
        Plugin plugin = plugins.loadPlugin(new File(args[0]));
        plugins.enablePlugin(plugin);
        System.out.println("Enabled " + plugin.getName() + ": " + HandlerList.getRegisteredListeners(plugin).size()
                + " event handlers, config in " + plugin.getDataFolder());

        Player player = server.join("Alex");
        player.setOp(true);
        Horse horse = world.spawn(new Location(world, 0.5, 64, 0.5), Horse.class, spawned -> spawned.setTamed(true));
        server.tick(1);
        horse.addPassenger(player);
        double speed = horse.getAttribute(Attribute.MOVEMENT_SPEED).getBaseValue();
        for (int block = 1; block <= 5; block++) {
            player.move(new Location(world, 0.5 + block, 64, 0.5));
            server.tick(1);
        }
        Double units = horse.getPersistentDataContainer()
                .get(new NamespacedKey("betterhorses", "training_riding_units"), PersistentDataType.DOUBLE);
        System.out.printf("%s rode the horse 5 blocks: riding units %s, speed %.7f -> %.7f%n", player.getName(),
                units, speed, horse.getAttribute(Attribute.MOVEMENT_SPEED).getBaseValue());

        server.dispatchCommand(player, "horse reload");
        server.tick(2);
        player.getMessages().forEach(message -> System.out.println(player.getName() + " sees: " + ChatColor.stripColor(message)));

        plugins.disablePlugin(plugin);
        System.out.println("Disabled " + plugin.getName() + ": " + server.getScheduler().getPendingTasks().size()
                + " tasks pending, " + HandlerList.getRegisteredListeners(plugin).size() + " event handlers left");
    }
}
