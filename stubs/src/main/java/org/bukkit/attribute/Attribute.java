// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.attribute;

/** Current names only; older servers prefixed them with GENERIC_ or HORSE_. */
public enum Attribute {
    MAX_HEALTH(20), MOVEMENT_SPEED(0.7), JUMP_STRENGTH(0.7), SCALE(1), STEP_HEIGHT(0.6);

    private final double defaultValue;

    Attribute(double defaultValue) {
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() {
        return defaultValue;
    }
}
