// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit;

public enum Material {
    AIR(0), STONE(0), GRASS_BLOCK(0), POWDER_SNOW(0), CHEST(0), SADDLE(0), LEAD(0), WHEAT(0), GOLDEN_CARROT(0),
    SHEARS(238), DIAMOND_SWORD(1561);

    private final short maxDurability;

    Material(int maxDurability) {
        this.maxDurability = (short) maxDurability;
    }

    public short getMaxDurability() {
        return maxDurability;
    }
}
