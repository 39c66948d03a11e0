package me.talromex.betterhorses.api;

import me.talromex.betterhorses.BetterHorses;
import me.talromex.betterhorses.training.TrainingManager;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Entry points for other plug-ins and for the plug-in's own listeners. */
public final class BetterHorsesAPI {
    private BetterHorsesAPI() {
    }

    /**
     * Recomputes the public stats of an item that stores a horse from their stored base and the
     * current training settings. Returns true only when the item changed.
     */
    public static boolean normalizeStoredStats(ItemStack item, Player player) {
        BetterHorses plugin = BetterHorses.getInstance();
        if (plugin == null || item == null || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        if (!TrainingManager.normalizeStored(meta.getPersistentDataContainer(), plugin.getConfig())) {
            return false;
        }
        item.setItemMeta(meta);
        return true;
    }
}
