// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

/** Two chest halves seen as one inventory: its slots are theirs. */
public class DoubleChestInventory extends Inventory {
    private final Inventory left;
    private final Inventory right;

    public DoubleChestInventory(Inventory left, Inventory right) {
        super(InventoryType.CHEST, left.getSize() + right.getSize(), left.getLocation());
        this.left = left;
        this.right = right;
    }

    public Inventory getLeftSide() {
        return left;
    }

    public Inventory getRightSide() {
        return right;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot < left.getSize() ? left.getItem(slot) : right.getItem(slot - left.getSize());
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        if (slot < left.getSize()) left.setItem(slot, item); else right.setItem(slot - left.getSize(), item);
    }
}
