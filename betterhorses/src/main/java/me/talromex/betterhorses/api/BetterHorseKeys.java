/*
 * Namespaced keys under which the plug-in stores data in persistent data containers on horses and
 * on items that hold a horse. They cover public stats and their stored bases, undead originals,
 * current health, training unit counters, random size, and identity flags such as gender, trait,
 * owner, neutering and growth stage.
 */
package me.talromex.betterhorses.api;

import org.bukkit.NamespacedKey;

/** Keys of the data stored on horses and on items that hold a horse. */
public final class BetterHorseKeys {
    /**
     * Per BetterHorsesAPI, these public stats are recomputed from the matching BASE_ keys and the
     * training settings.
     */
    public static final NamespacedKey HEALTH = key("health");
    public static final NamespacedKey SPEED = key("speed");
    public static final NamespacedKey JUMP = key("jump");
    public static final NamespacedKey BASE_HEALTH = key("base_health");
    public static final NamespacedKey BASE_SPEED = key("base_speed");
    public static final NamespacedKey BASE_JUMP = key("base_jump");
    public static final NamespacedKey UNDEAD_ORIGINAL_HEALTH = key("undead_original_health");
    public static final NamespacedKey UNDEAD_ORIGINAL_SPEED = key("undead_original_speed");
    public static final NamespacedKey UNDEAD_ORIGINAL_JUMP = key("undead_original_jump");
    public static final NamespacedKey CURRENT_HEALTH = key("current_health");
    public static final NamespacedKey TRAINING_RIDING_UNITS = key("training_riding_units");
    public static final NamespacedKey TRAINING_FEEDING_UNITS = key("training_feeding_units");
    public static final NamespacedKey TRAINING_BRUSHING_UNITS = key("training_brushing_units");
    public static final NamespacedKey RANDOM_SIZE_MULTIPLIER = key("random_size_multiplier");
    public static final NamespacedKey RANDOM_SIZE_APPLIED_SCALE = key("random_size_applied_scale");
    public static final NamespacedKey GENDER = key("gender");
    public static final NamespacedKey TRAIT = key("trait");
    public static final NamespacedKey OWNER = key("owner");
    public static final NamespacedKey NEUTERED = key("neutered");
    public static final NamespacedKey GROWTH_STAGE = key("growth_stage");

    /**
     * Holds constants only and is never instantiated.
     */
    private BetterHorseKeys() {
    }

    /**
     * Uses a literal namespace instead of a plugin instance, so the keys can be built during class
     * initialisation before the plug-in is enabled. Keys equal by namespace and name still match
     * data written earlier.
     */
    private static NamespacedKey key(String name) {
        return new NamespacedKey("betterhorses", name);
    }
}
