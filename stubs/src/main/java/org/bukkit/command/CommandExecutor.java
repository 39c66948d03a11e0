// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
