/*
 * Sets a command's usage string. When the command's help topic is exactly a
 * GenericCommandHelpTopic, it also swaps the old usage line in that topic's full text for the new
 * one. Topics of any other class, including subclasses, are left unchanged.
 */
package me.talromex.betterhorses.commands;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.help.GenericCommandHelpTopic;
import org.bukkit.help.HelpMap;
import org.bukkit.help.HelpTopic;

/** Keeps command help aligned with the command's current usage. */
public final class HorseCommandHelp {

    private HorseCommandHelp() {
    }

    public static void updateUsage(Command command, HelpMap helpMap, String usage) {
        // The old usage is read before setUsage, so the old line can still be found in the topic
        // text.
        String oldUsage = command.getUsage();
        command.setUsage(usage);
        HelpTopic topic = helpMap.getHelpTopic("/" + command.getLabel());
        if (topic == null || topic.getClass() != GenericCommandHelpTopic.class) {
            return;
        }

        // The generated topic contains the usage line; replace it in the full text.
        String oldLine = usageLine(oldUsage, command.getLabel());
        String newLine = usageLine(usage, command.getLabel());
        String current = topic.getFullText(null);
        // Nothing is amended if the two lines are equal or the old line is absent from the current
        // text.
        if (!oldLine.equals(newLine) && current.contains(oldLine)) {
            topic.amendTopic(null, current.replace(oldLine, newLine));
        }
    }

    private static String usageLine(String usage, String label) {
        // For example, usage "/<command> ride" with label "horse" gives a gold "Usage: " followed
        // by a white "/horse ride".
        return ChatColor.GOLD + "Usage: " + ChatColor.WHITE + usage.replace("<command>", label);
    }
}
