// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.event;

/** In calling order. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
