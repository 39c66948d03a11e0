// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.inventory;

import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryType;

/** Numbered slots; a block's inventory knows the block's location. */
public class Inventory {
    private final InventoryType type;
    private final ItemStack[] items;
    private final Location location;

    public Inventory(InventoryType type, int size, Location location) {
        this.type = type;
        this.items = new ItemStack[size];
        this.location = location;
    }

    public InventoryType getType() {
        return type;
    }

    public int getSize() {
        return items.length;
    }

    public Location getLocation() {
        return location == null ? null : location.clone();
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    public int firstEmpty() {
        for (int slot = 0; slot < getSize(); slot++) {
            if (getItem(slot) == null) return slot;
        }
        return -1;
    }
}
