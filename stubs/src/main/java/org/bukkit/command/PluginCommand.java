// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** A plug-in's command: its executor is the plug-in; a false answer shows the usage. */
public class PluginCommand extends Command {
    private final Plugin owner;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled()) return false;
        boolean success = ((CommandExecutor) owner).onCommand(sender, this, label, args);
        if (!success) sender.sendMessage(getUsage().replace("<command>", label));
        return success;
    }
}
