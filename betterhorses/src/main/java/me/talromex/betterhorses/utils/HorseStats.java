/*
 * Finds a horse's maximum health, speed and jump from values stored in its persistent data. If
 * none is stored, it falls back to the live attribute base value and then to zero. Current health
 * is carried across a change of maximum by keeping its ratio to the maximum, for a live horse and
 * for stored data alike. projectHealth does the arithmetic.
 */
package me.talromex.betterhorses.utils;

import me.talromex.betterhorses.api.BetterHorseKeys;

import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Reads stored horse stats and projects current health onto the stored maximum.
 */
public final class HorseStats {
    private HorseStats() {
    }

    public static double maxHealth(AbstractHorse horse) {
        return stat(horse, BetterHorseKeys.HEALTH, AttributeResolver.generic("MAX_HEALTH"));
    }

    public static double speed(AbstractHorse horse) {
        return stat(horse, BetterHorseKeys.SPEED, AttributeResolver.generic("MOVEMENT_SPEED"));
    }

    public static double jump(AbstractHorse horse) {
        return stat(horse, BetterHorseKeys.JUMP, AttributeResolver.horseJumpStrength());
    }

    /**
     * Projects the live health ratio onto the restored maximum health.
     */
    public static double currentHealth(AbstractHorse horse) {
        double restoredMaximum = maxHealth(horse);
        // The live maximum is the attribute's full value, with modifiers included, because the
        // horse's current health is measured against it.
        AttributeInstance maxAttribute = horse.getAttribute(AttributeResolver.generic("MAX_HEALTH"));
        double liveMaximum = maxAttribute == null ? restoredMaximum : maxAttribute.getValue();
        return projectHealth(horse.getHealth(), liveMaximum, restoredMaximum);
    }

    /**
     * Reads the base key of the stat first, then its public key, then the given
     * key if it differs from the public one.
     */
    public static Double stored(PersistentDataContainer data, NamespacedKey statKey) {
        NamespacedKey canonicalKey = publicKey(statKey);
        if (canonicalKey == null) return null;

        // Any key other than health or speed falls to the jump base key.
        NamespacedKey baseKey = canonicalKey.equals(BetterHorseKeys.HEALTH)
                ? BetterHorseKeys.BASE_HEALTH
                : canonicalKey.equals(BetterHorseKeys.SPEED)
                ? BetterHorseKeys.BASE_SPEED : BetterHorseKeys.BASE_JUMP;
        Double value = positive(read(data, baseKey));
        if (value == null) value = positive(read(data, canonicalKey));
        // A variant key, such as the undead original health, is read last, after the base and
        // public keys both come up empty.
        if (value == null && !canonicalKey.equals(statKey)) value = positive(read(data, statKey));
        return value;
    }

    /**
     * Returns the stored current health projected onto the restored maximum.
     * Storage without a current-health value yields full health.
     */
    public static Double storedCurrentHealth(PersistentDataContainer data) {
        Double restoredMaximum = stored(data, BetterHorseKeys.HEALTH);
        if (restoredMaximum == null) return null;
        // Current health is not filtered for positivity, so a stored zero or negative value
        // reaches projectHealth and yields 0.
        Double current = read(data, BetterHorseKeys.CURRENT_HEALTH);
        if (current == null) return restoredMaximum;

        // The prior maximum comes from the public health key, while the restored maximum prefers
        // the base key. Base 30, public 20 and current 10 give 10 / 20 * 30 = 15.
        Double priorMaximum = positive(read(data, BetterHorseKeys.HEALTH));
        return projectHealth(current,
                priorMaximum == null ? restoredMaximum : priorMaximum,
                restoredMaximum);
    }

    /**
     * Pure projection backing {@link #currentHealth}. Zero and non-finite values
     * remain dead instead of being clamped to a minimum.
     */
    public static double projectHealth(double rawHealth, double liveMaximum, double restoredMaximum) {
        if (!HorseDataValidator.finitePositive(restoredMaximum)
                || !Double.isFinite(rawHealth) || rawHealth <= 0.0D) return 0.0D;
        // Without a usable live maximum there is no ratio, so raw health is only capped at the
        // restored maximum.
        if (!HorseDataValidator.finitePositive(liveMaximum)) {
            return Math.min(rawHealth, restoredMaximum);
        }
        // Capping the ratio at 1 keeps health from exceeding the restored maximum. Raw 15 of 30
        // projected onto 20 gives 10, and raw 40 of 30 gives 20.
        double ratio = Math.min(1.0D, rawHealth / liveMaximum);
        return restoredMaximum * ratio;
    }

    private static double stat(AbstractHorse horse, NamespacedKey key, Attribute attribute) {
        Double stored = stored(horse.getPersistentDataContainer(), key);
        if (stored != null) return stored;
        AttributeInstance instance = horse.getAttribute(attribute);
        // The fallback is the attribute's base value, not its modified value. A non-positive or
        // non-finite base gives 0.
        Double fallback = instance == null ? null : positive(instance.getBaseValue());
        return fallback == null ? 0.0D : fallback;
    }

    private static Double positive(Double value) {
        return value != null && HorseDataValidator.finitePositive(value) ? value : null;
    }

    private static Double read(PersistentDataContainer data, NamespacedKey key) {
        // A value stored under a different data type is treated as absent.
        return data.has(key, PersistentDataType.DOUBLE) ? data.get(key, PersistentDataType.DOUBLE) : null;
    }

    private static NamespacedKey publicKey(NamespacedKey key) {
        if (BetterHorseKeys.HEALTH.equals(key)
                || BetterHorseKeys.BASE_HEALTH.equals(key)
                || BetterHorseKeys.UNDEAD_ORIGINAL_HEALTH.equals(key)) {
            return BetterHorseKeys.HEALTH;
        }
        if (BetterHorseKeys.SPEED.equals(key)
                || BetterHorseKeys.BASE_SPEED.equals(key)
                || BetterHorseKeys.UNDEAD_ORIGINAL_SPEED.equals(key)) {
            return BetterHorseKeys.SPEED;
        }
        if (BetterHorseKeys.JUMP.equals(key)
                || BetterHorseKeys.BASE_JUMP.equals(key)
                || BetterHorseKeys.UNDEAD_ORIGINAL_JUMP.equals(key)) {
            return BetterHorseKeys.JUMP;
        }
        // For keys outside the three stat families, stored returns null.
        return null;
    }
}
