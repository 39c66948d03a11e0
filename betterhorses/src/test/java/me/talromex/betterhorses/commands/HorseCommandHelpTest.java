/*
 * Checks that HorseCommandHelp.updateUsage always sets the command's usage string. It rewrites the
 * help text only for the server's generic topic for that command. A topic that subclasses
 * GenericCommandHelpTopic keeps the usage it captured when it was built.
 */
package me.talromex.betterhorses.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import me.talromex.betterhorses.PluginFixture;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.help.GenericCommandHelpTopic;
import org.bukkit.help.HelpMap;
import org.bukkit.help.HelpTopic;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HorseCommandHelpTest {
    @TempDir
    Path folder;
    PluginFixture fixture;

    @AfterEach
    void close() {
        fixture.close();
    }

    @Test
    void updateUsageRewritesOnlyTheGenericTopicsUsageLine() throws Exception {
        fixture = PluginFixture.start(folder);
        Command horse = fixture.plugin.getCommand("horse");
        HelpMap help = fixture.server.getHelpMap();
        // For the plug-in's own /horse, the generic topic is rebuilt so its full text shows the
        // new usage with <command> replaced by "horse".
        HorseCommandHelp.updateUsage(horse, help, "/<command> reload|ride");
        assertEquals("/<command> reload|ride", horse.getUsage());
        assertEquals("BetterHorses commands.\n§6Usage: §f/horse reload|ride", help.getHelpTopic("/horse").getFullText(null));

        Command stable = new Command("stable") {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                return true;
            }
        };
        // This first call happens before any topic exists for stable, so it only sets the usage to
        // "a". The anonymous subclass then captures "a".
        HorseCommandHelp.updateUsage(stable, help, "/<command> a");
        HelpTopic custom = new GenericCommandHelpTopic(stable) { };
        help.addTopic(custom);
        // The second call changes the command's usage to "b", but the subclassed topic still reads
        // "/stable a" because it is not the generic one.
        HorseCommandHelp.updateUsage(stable, help, "/<command> b");
        assertEquals("/<command> b", stable.getUsage());
        assertEquals("\n§6Usage: §f/stable a", custom.getFullText(null));
    }
}
