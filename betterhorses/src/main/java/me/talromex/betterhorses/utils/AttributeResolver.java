package me.talromex.betterhorses.utils;

import org.bukkit.attribute.Attribute;

/** Attributes under the names that each server version gives them. */
public final class AttributeResolver {
    private AttributeResolver() {
    }

    /** For example SCALE, called GENERIC_SCALE on older servers. */
    public static Attribute generic(String name) {
        return RuntimeCompat.constant(Attribute.class, name, "GENERIC_" + name);
    }

    /** GENERIC_JUMP_STRENGTH on 1.20.5 to 1.21.1, HORSE_JUMP_STRENGTH before. */
    public static Attribute horseJumpStrength() {
        return RuntimeCompat.constant(Attribute.class, "JUMP_STRENGTH", "GENERIC_JUMP_STRENGTH", "HORSE_JUMP_STRENGTH");
    }
}
