// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.command;

public interface CommandSender {
    String getName();

    void sendMessage(String message);

    boolean hasPermission(String permission);

    boolean isOp();
}
