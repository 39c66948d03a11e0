// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<>();
    private String usage;
    private String description = "";
    private CommandMap commandMap;

    protected Command(String name) {
        this.name = name;
        this.usage = "/" + name;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public String getName() {
        return name;
    }

    /**
     * The name is always returned here, while Bukkit keeps a separate label that can differ from
     * the name.
     */
    public String getLabel() {
        return name;
    }

    public List<String> getAliases() {
        return List.copyOf(aliases);
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    public String getUsage() {
        return usage;
    }

    public Command setUsage(String usage) {
        this.usage = usage;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Command setDescription(String description) {
        this.description = description;
        return this;
    }

    /** A command belongs to at most one map at a time. */
    public boolean register(CommandMap map) {
        if (commandMap != null && commandMap != map) return false;
        commandMap = map;
        return true;
    }

    /**
     * An unregistered command gives false here, unlike Bukkit, which also lets a command with no
     * map be unregistered and returns true.
     */
    public boolean unregister(CommandMap map) {
        if (commandMap != map) return false;
        commandMap = null;
        return true;
    }

}
