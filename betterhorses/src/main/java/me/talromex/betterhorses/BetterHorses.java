/*
 * Bukkit plug-in entry point that builds the scheduler, the inspection, training-data and
 * post-processing managers, registers four listeners, starts the three managers and applies
 * command aliases. The order matters: the scheduler is created first because the inspection
 * manager's public constructor reads scheduler(). On disable, the three managers are shut down and
 * the static instance is cleared. The /horse reload command re-reads the configuration, passes it
 * to each manager and reapplies the aliases.
 */
package me.talromex.betterhorses;

import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import me.talromex.betterhorses.commands.HorseCommandAliases;
import me.talromex.betterhorses.inspection.HorseInspectionManager;
import me.talromex.betterhorses.listeners.HorseTrainingRidingListener;
import me.talromex.betterhorses.listeners.ListenerLifecycle;
import me.talromex.betterhorses.listeners.MountedDamageBoostListener;
import me.talromex.betterhorses.listeners.TrainingDataLifecycleListener;
import me.talromex.betterhorses.scheduler.BetterHorsesScheduler;
import me.talromex.betterhorses.shaders.PostProcessingManager;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Starts the managers and listeners, answers /horse reload and shuts everything down on disable. */
public final class BetterHorses extends JavaPlugin {
    /**
     * Set in onEnable and cleared in onDisable. BetterHorsesAPI.normalizeStoredStats returns false
     * while this is null.
     */
    private static BetterHorses instance;

    private BetterHorsesScheduler scheduler;
    private HorseInspectionManager inspections;
    private TrainingDataLifecycleListener trainingData;
    private PostProcessingManager shaders;

    /** Null while the plug-in is disabled. */
    public static BetterHorses getInstance() {
        return instance;
    }

    public BetterHorsesScheduler scheduler() {
        return scheduler;
    }

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();
        // Must come before the inspection manager, whose constructor wraps plugin.scheduler() in
        // its runtime.
        scheduler = new BetterHorsesScheduler(this);
        inspections = new HorseInspectionManager(this);
        trainingData = new TrainingDataLifecycleListener(this);
        shaders = new PostProcessingManager(this);
        // The riding and damage-boost listeners are created inline and kept in no field, so they
        // get no start, reload or shutdown calls.
        for (Listener listener : List.of(inspections, trainingData,
                new HorseTrainingRidingListener(), new MountedDamageBoostListener())) {
            getServer().getPluginManager().registerEvents(listener, this);
        }
        inspections.start();
        trainingData.start();
        shaders.start();
        refreshAliases();
    }

    @Override
    public void onDisable() {
        // Inspection shutdown sets its stopped flag first, so pending display removals are dropped
        // rather than rescheduled.
        inspections.shutdown();
        trainingData.shutdown();
        shaders.shutdown();
        // Cleared last, so code that runs during the shutdowns above still finds the plug-in.
        instance = null;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Anything but exactly one argument equal to "reload", in any letter case, returns false,
        // which makes Bukkit send the command's usage message.
        if (args.length != 1 || !args[0].equalsIgnoreCase("reload")) {
            return false;
        }
        if (!sender.hasPermission("betterhorses.reload")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to reload BetterHorses.");
            return true;
        }
        // Reloaded before the managers are told, so they read the new file. The inspection reload
        // closes every open inspection and then rescans loaded chunks for marked displays.
        reloadConfig();
        for (ListenerLifecycle lifecycle : List.of(inspections, trainingData)) {
            lifecycle.onConfigurationReload();
        }
        shaders.reload();
        refreshAliases();
        sender.sendMessage(ChatColor.GREEN + "BetterHorses configuration reloaded.");
        return true;
    }

    private void refreshAliases() {
        // If the server's command map is not a SimpleCommandMap, the cast throws
        // ClassCastException. The catch logs it as a warning and the plug-in keeps running.
        try {
            HorseCommandAliases.refresh(getCommand("horse"), (SimpleCommandMap) getServer().getCommandMap(),
                    getName().toLowerCase(Locale.ROOT), getConfig().getStringList("command-aliases"));
        } catch (ReflectiveOperationException | RuntimeException failure) {
            getLogger().log(Level.WARNING, "Could not set the aliases of the horse command", failure);
        }
    }
}
