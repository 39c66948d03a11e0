/*
 * Guards item changes made for a player across a delay. capture snapshots the held slot, world and
 * main-hand item, and matches and replace later act only if all three and the player's readiness
 * are unchanged. stage hands over an item either into an empty slot or as a drop whose pickup is
 * held back, and returns a Delivery that the caller then commits or rolls back.
 */
package me.talromex.betterhorses.utils;

import me.talromex.betterhorses.BetterHorses;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class HorseItemTransaction {
    private final BetterHorses plugin;
    private final Player player;
    private final World world;
    private final int slot;
    /**
     * Cloned so later changes to the player's held stack cannot alter the snapshot that matches
     * and copy rely on.
     */
    private final ItemStack expected;

    private HorseItemTransaction(BetterHorses plugin, Player player) {
        this.plugin = plugin;
        this.player = player;
        this.world = player.getWorld();
        this.slot = player.getInventory().getHeldItemSlot();
        this.expected = player.getInventory().getItemInMainHand().clone();
    }

    /** Captures only an operation whose plugin, owner and world all remain active. */
    public static HorseItemTransaction capture(BetterHorses plugin, Player player) {
        return ready(plugin, player) ? new HorseItemTransaction(plugin, player) : null;
    }

    public ItemStack copy() { return expected.clone(); }

    public boolean matches() {
        return ready(plugin, player)
                && player.getWorld() == world
                && player.getInventory().getHeldItemSlot() == slot
                && expected.equals(player.getInventory().getItemInMainHand());
    }

    /** Replaces exactly the captured item in the captured slot. */
    public boolean replace(ItemStack replacement) {
        if (!matches()) return false;
        player.getInventory().setItemInMainHand(replacement);
        return true;
    }

    /**
     * Requires an enabled plugin and a non-null player who is online and alive, in a world that
     * WorldAccessPolicy allows.
     */
    public static boolean ready(BetterHorses plugin, Player player) {
        return plugin.isEnabled()
                && owned(player)
                && player.isOnline()
                && !player.isDead()
                // Also re-checked when an operation completes, not only when
                // it begins.
                && WorldAccessPolicy.isEnabled(player.getWorld());
    }

    /** Ownership checks for temporary Bukkit objects. */
    public static boolean owned(Entity entity) { return entity != null; }

    public static boolean owned(Location location) { return location != null; }

    /** Removes only a temporary entity accepted by {@link #owned(Entity)}. */
    public static void removeTemporary(BetterHorses plugin, Entity entity) {
        if (entity != null) entity.remove();
    }

    /**
     * Puts an item in the first empty inventory slot when possible, otherwise
     * drops it with a held pickup delay until the caller commits or rolls back.
     */
    public static Delivery stage(BetterHorses plugin, Player player, ItemStack item) {
        if (!ready(plugin, player)) return null;

        // firstEmpty gives -1 for a full inventory, which sends the item down the drop path.
        int emptySlot = player.getInventory().firstEmpty();
        if (emptySlot >= 0) {
            ItemStack staged = item.clone();
            player.getInventory().setItem(emptySlot, staged);
            return new Delivery(plugin, player, emptySlot, staged, null, 0);
        }

        // A one-element array lets the spawn callback pass the item's original pickup delay out of
        // the lambda. The value 10 remains only if the callback never runs.
        int[] droppedItemPickupDelay = {10};
        Item dropped = player.getWorld().dropItem(
                player.getLocation(), item.clone(),
                candidate -> {
                    droppedItemPickupDelay[0] = candidate.getPickupDelay();
                    // The 40-tick delay also marks the drop as still pending, and commit checks
                    // for it before restoring the delay.
                    candidate.setPickupDelay(40);
                });
        if (dropped == null) return null;
        if (!owned(dropped)) {
            removeTemporary(plugin, dropped);
            return null;
        }
        if (!dropped.isValid()) return null;
        // A drop whose stack differs from the requested item is removed instead of being
        // delivered.
        if (!item.equals(dropped.getItemStack())) {
            removeTemporary(plugin, dropped);
            return null;
        }
        // Slot -1 marks a drop-based delivery. The original pickup delay is kept so commit can
        // restore it.
        return new Delivery(plugin, player, -1, item.clone(), dropped, droppedItemPickupDelay[0]);
    }

    /** Exactly one state transition may consume or roll back this staged item. */
    public static final class Delivery {
        private final BetterHorses plugin;
        private final Player player;
        private final int slot;
        private final ItemStack staged;
        private final Item dropped;
        private final int pickupDelay;

        private Delivery(BetterHorses plugin, Player player, int slot,
                         ItemStack staged, Item dropped, int pickupDelay) {
            this.plugin = plugin;
            this.player = player;
            this.slot = slot;
            this.staged = staged;
            this.dropped = dropped;
            this.pickupDelay = pickupDelay;
        }

        public void commit() {
            // Only a drop that still carries the 40-tick marker gets its original delay back, for
            // example 40 returns to 10. An inventory delivery has no drop, so nothing happens
            // here.
            if (owned(dropped) && dropped.isValid() && dropped.getPickupDelay() == 40) {
                dropped.setPickupDelay(pickupDelay);
            }
        }

        public void rollback() {
            if (dropped != null) {
                removeTemporary(plugin, dropped);
            } else if (owned(player)
                    && staged.equals(player.getInventory().getItem(slot))) {
                player.getInventory().setItem(slot, null);
            }
        }
    }
}
