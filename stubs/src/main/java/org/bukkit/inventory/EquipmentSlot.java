// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD, BODY }
