// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.block;

public enum Biome { PLAINS, FOREST, DESERT, SNOWY_TAIGA, RIVER }
