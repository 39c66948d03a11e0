// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
