// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.command;

import java.util.logging.Logger;

/** The server console: every permission, and its messages go to the log. */
public class ConsoleCommandSender implements CommandSender {
    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(String message) {
        Logger.getLogger("Server").info(message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }
}
