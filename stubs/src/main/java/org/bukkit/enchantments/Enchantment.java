// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.enchantments;

public enum Enchantment { PROTECTION, FEATHER_FALLING, UNBREAKING, MENDING }
