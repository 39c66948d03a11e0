/*
 * Gives each horse a persistent random size multiplier and writes it, combined with a growth
 * scale, into the SCALE attribute. ensure reads the multiplier from the horse's data container; if
 * it is missing or not positive, it draws a new one from the configured factor and stores it.
 * apply and applyWithoutGrowth call ensure before touching the attribute. When the feature is
 * enabled, the applied scale is recorded under a second key, so a later run with the feature
 * disabled resets SCALE to 1 only if the attribute still holds that recorded value.
 */
package me.talromex.betterhorses.growing;

import java.util.concurrent.ThreadLocalRandom;
import java.util.function.DoubleSupplier;

import me.talromex.betterhorses.api.BetterHorseKeys;
import me.talromex.betterhorses.utils.AttributeResolver;

import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Individual random size multiplier stored on every horse.
 */
public final class HorseSize {

    /**
     * With the default factor of 0.1, multipliers fall between 0.9 and 1.1.
     */
    private static final double DEFAULT_FACTOR = 0.1D;
    private static final double MIN_SCALE = 1.0D / 16.0D;
    private static final double MAX_SCALE = 16.0D;

    private HorseSize() {}

    /**
     * Lazily creates and returns the stored individual size multiplier.
     *
     * The factor is clamped to 0..0.99 so every possible result remains positive.
     */
    public static double ensure(
            PersistentDataContainer data,
            ConfigurationSection section
    ) {
        return ensure(
                data,
                section,
                () -> ThreadLocalRandom.current().nextDouble()
        );
    }

    /**
     * This overload takes the random source as a parameter; the public overload supplies
     * ThreadLocalRandom's uniform value in [0, 1).
     */
    static double ensure(
            PersistentDataContainer data,
            ConfigurationSection section,
            DoubleSupplier randomSource
    ) {
        Double stored = data.has(
                BetterHorseKeys.RANDOM_SIZE_MULTIPLIER,
                PersistentDataType.DOUBLE
        ) ? data.get(BetterHorseKeys.RANDOM_SIZE_MULTIPLIER, PersistentDataType.DOUBLE) : null;
        // A stored value is reused only if it is finite and positive. Anything else is replaced by
        // a fresh draw that overwrites it.
        if (stored != null && Double.isFinite(stored) && stored > 0.0D) {
            return stored;
        }

        double factor = section.getDouble(
                "random-size-factor.factor",
                DEFAULT_FACTOR
        );
        if (!Double.isFinite(factor)) {
            factor = DEFAULT_FACTOR;
        }
        // A configured factor of 1.5 becomes 0.99, and a negative factor becomes 0, which makes
        // every multiplier 1.
        factor = Math.max(0.0D, Math.min(0.99D, factor));

        double unit = randomSource.getAsDouble();
        if (!Double.isFinite(unit)) {
            // A non-finite random value falls back to 0.5, which maps to a multiplier of exactly
            // 1.
            unit = 0.5D;
        }
        unit = Math.max(0.0D, Math.min(1.0D, unit));

        // The unit value is mapped onto -1..1. For example, unit 0.75 with factor 0.1 gives signed
        // 0.5 and multiplier 1.05, and unit 0 gives 0.9.
        double signed = unit * 2.0D - 1.0D;
        double multiplier = 1.0D + signed * factor;
        multiplier = Math.max(Double.MIN_VALUE, multiplier);
        data.set(
                BetterHorseKeys.RANDOM_SIZE_MULTIPLIER,
                PersistentDataType.DOUBLE,
                multiplier
        );
        return multiplier;
    }

    public static void copy(
            PersistentDataContainer source,
            PersistentDataContainer target,
            ConfigurationSection section
    ) {
        // ensure writes a multiplier into the source first if the source lacks a valid one. Source
        // and target then hold the same value.
        target.set(
                BetterHorseKeys.RANDOM_SIZE_MULTIPLIER,
                PersistentDataType.DOUBLE,
                ensure(source, section)
        );
    }

    /** Combines a growth target with its individual multiplier. */
    public static double compose(
            double growthScale,
            double individualMultiplier,
            boolean enabled
    ) {
        // For example, compose(0.75, 1.05, true) gives 0.7875. compose(100, 1, true) is clamped to
        // 16, and with enabled false the multiplier counts as 1.
        double growth = Double.isFinite(growthScale) && growthScale > 0.0D
                ? growthScale : 1.0D;
        double individual = enabled && Double.isFinite(individualMultiplier)
                && individualMultiplier > 0.0D ? individualMultiplier : 1.0D;
        return Math.max(MIN_SCALE, Math.min(MAX_SCALE, growth * individual));
    }

    public static void apply(
            AbstractHorse horse,
            double growthScale,
            ConfigurationSection section
    ) {
        PersistentDataContainer data = horse.getPersistentDataContainer();
        // The multiplier is created and stored even when the attribute is missing or the feature
        // is disabled.
        double multiplier = ensure(data, section);
        try {
            // If resolving SCALE throws IllegalArgumentException or NoSuchFieldError, the catch
            // leaves both the attribute and the tracking key as they were.
            AttributeInstance scale = horse.getAttribute(AttributeResolver.generic("SCALE"));
            if (scale != null) {
                // The feature counts as enabled when the key is absent.
                boolean enabled = section.getBoolean(
                        "random-size-factor.enabled", true);
                double finalScale = compose(growthScale, multiplier, enabled);
                scale.setBaseValue(finalScale);
                if (enabled) {
                    data.set(
                            BetterHorseKeys.RANDOM_SIZE_APPLIED_SCALE,
                            PersistentDataType.DOUBLE,
                            finalScale
                    );
                } else {
                    // Forget tracking from any previous individual-size application.
                    data.remove(BetterHorseKeys.RANDOM_SIZE_APPLIED_SCALE);
                }
            }
        } catch (IllegalArgumentException | NoSuchFieldError ignored) {
        }
    }

    /** Applies only the individual multiplier, without a growth scale. */
    public static void applyWithoutGrowth(
            AbstractHorse horse,
            ConfigurationSection section
    ) {
        PersistentDataContainer data = horse.getPersistentDataContainer();
        ensure(data, section);
        if (section.getBoolean("random-size-factor.enabled", true)) {
            // With a growth scale of 1.0, the final scale is just the multiplier, clamped to
            // 1/16..16.
            apply(horse, 1.0D, section);
            return;
        }

        // Reset SCALE only if it still holds the value applied here; other
        // values are left alone.
        if (!data.has(BetterHorseKeys.RANDOM_SIZE_APPLIED_SCALE, PersistentDataType.DOUBLE)) {
            return;
        }
        Double applied = data.get(
                BetterHorseKeys.RANDOM_SIZE_APPLIED_SCALE,
                PersistentDataType.DOUBLE
        );
        try {
            AttributeInstance scale = horse.getAttribute(AttributeResolver.generic("SCALE"));
            if (scale == null) {
                return;
            }
            // The comparison is exact. If 1.05 was recorded and SCALE still reads 1.05, SCALE is
            // reset to 1. If SCALE now holds another value, such as 2.0, it is kept.
            if (applied != null && Double.compare(scale.getBaseValue(), applied) == 0) {
                scale.setBaseValue(1.0D);
            }
            // The tracking key is removed whether or not SCALE was reset, so later disabled calls
            // return early at the has check.
            data.remove(BetterHorseKeys.RANDOM_SIZE_APPLIED_SCALE);
        } catch (IllegalArgumentException | NoSuchFieldError ignored) {
        }
    }
}
