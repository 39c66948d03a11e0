// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.potion;

public enum PotionEffectType { SPEED, SLOWNESS, JUMP_BOOST, REGENERATION, RESISTANCE, FIRE_RESISTANCE }
