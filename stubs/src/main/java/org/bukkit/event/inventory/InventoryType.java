// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.event.inventory;

public enum InventoryType { CHEST, CRAFTING, PLAYER, ENDER_CHEST }
