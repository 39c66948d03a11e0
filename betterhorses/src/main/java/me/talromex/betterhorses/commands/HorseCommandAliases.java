/*
 * Replaces the alias labels of one registered command in a SimpleCommandMap with a list taken from
 * configuration. refresh first normalizes that list and reaches the map's private knownCommands
 * table by reflection. Holding the map's monitor, it removes every label that maps to this command
 * instance, then unregisters the command, sets the new aliases and registers it again under the
 * owner prefix. The normalized list is returned to the caller.
 */
package me.talromex.betterhorses.commands;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;

/**
 * Replaces the dynamic aliases owned by one command.
 */
public final class HorseCommandAliases {

    private HorseCommandAliases() {
    }

    public static List<String> refresh(Command command,
                                       SimpleCommandMap commandMap,
                                       String owner,
                                       List<String> configured) throws ReflectiveOperationException {
        // Normalization and the reflective lookup run before the lock is taken. A missing
        // knownCommands field throws here, and the map is left unchanged.
        List<String> aliases = normalize(configured);
        Map<String, Command> commands = knownCommands(commandMap);

        synchronized (commandMap) {
            // Remove every label that currently maps to this command, including
            // labels that are no longer among its aliases.
            List<String> ownedLabels = new ArrayList<>();
            for (Map.Entry<String, Command> entry : commands.entrySet()) {
                if (entry.getValue() == command) {
                    ownedLabels.add(entry.getKey());
                }
            }
            // Labels are gathered first and removed in a second loop, because removing entries
            // while iterating entrySet would throw ConcurrentModificationException.
            for (String label : ownedLabels) {
                // The identity check is repeated, so a label that no longer points at this command
                // is not removed.
                if (commands.get(label) == command) {
                    commands.remove(label);
                }
            }

            // register comes after unregister and setAliases, so the command is added back with
            // the new alias list.
            command.unregister(commandMap);
            command.setAliases(new ArrayList<>(aliases));
            commandMap.register(owner, command);
        }
        return aliases;
    }

    private static List<String> normalize(List<String> configured) {
        LinkedHashSet<String> aliases = new LinkedHashSet<>();
        for (String value : configured) {
            if (value == null) {
                continue;
            }
            // For example, " Ride " becomes "ride", while "bh:ride", "a/b" and "my horse" are
            // skipped. A repeated alias keeps its first position in the LinkedHashSet.
            String alias = value.trim().toLowerCase(Locale.ROOT);
            if (alias.isEmpty() || alias.indexOf(':') >= 0 || alias.indexOf('/') >= 0
                    || alias.chars().anyMatch(Character::isWhitespace)) {
                continue;
            }
            aliases.add(alias);
        }
        return List.copyOf(aliases);
    }

    private static Map<String, Command> knownCommands(SimpleCommandMap commandMap) throws ReflectiveOperationException {
        Field field = SimpleCommandMap.class.getDeclaredField("knownCommands");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, Command> commands = (Map<String, Command>) field.get(commandMap);
        return commands;
    }
}
