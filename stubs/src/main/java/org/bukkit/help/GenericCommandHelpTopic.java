// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.help;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;

/** The help topic made for a command: its description, then its usage line. */
public class GenericCommandHelpTopic extends HelpTopic {
    public GenericCommandHelpTopic(Command command) {
        name = "/" + command.getLabel();
        shortText = command.getDescription();
        fullText = shortText + "\n" + ChatColor.GOLD + "Usage: " + ChatColor.WHITE
                + command.getUsage().replace("<command>", command.getLabel());
    }
}
