// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.help;

import org.bukkit.command.CommandSender;

public abstract class HelpTopic {
    protected String name;
    protected String shortText;
    protected String fullText;

    public String getName() {
        return name;
    }

    public String getFullText(CommandSender forWho) {
        return fullText;
    }

    /** A null text keeps the old one; "<text>" in an amended text stands for the old one. */
    public void amendTopic(String amendedShortText, String amendedFullText) {
        if (amendedShortText != null) shortText = amendedShortText.replace("<text>", shortText);
        if (amendedFullText != null) fullText = amendedFullText.replace("<text>", fullText);
    }
}
