// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit;

/** Current names only: older servers called SMOKE and WITCH SMOKE_NORMAL and SPELL_WITCH. */
public enum Particle { SMOKE, WITCH, HEART, CLOUD }
