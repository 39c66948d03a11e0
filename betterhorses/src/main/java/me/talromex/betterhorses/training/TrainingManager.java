package me.talromex.betterhorses.training;

import java.util.List;
import java.util.function.Supplier;

import me.talromex.betterhorses.BetterHorses;
import me.talromex.betterhorses.api.BetterHorseKeys;
import me.talromex.betterhorses.utils.AttributeResolver;
import me.talromex.betterhorses.utils.HorseStats;

import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Training raises a stat above its base: riding trains speed, feeding health and brushing jump.
 * A category's bonus is units / units-per-percent percent, capped at max-percent, and none while
 * training or the category is off.
 */
public final class TrainingManager {
    private record Stat(String category, NamespacedKey units, NamespacedKey base, NamespacedKey stored,
            Supplier<Attribute> attribute) {
    }

    private static final List<Stat> STATS = List.of(
            new Stat("feeding", BetterHorseKeys.TRAINING_FEEDING_UNITS, BetterHorseKeys.BASE_HEALTH,
                    BetterHorseKeys.HEALTH, () -> AttributeResolver.generic("MAX_HEALTH")),
            new Stat("riding", BetterHorseKeys.TRAINING_RIDING_UNITS, BetterHorseKeys.BASE_SPEED,
                    BetterHorseKeys.SPEED, () -> AttributeResolver.generic("MOVEMENT_SPEED")),
            new Stat("brushing", BetterHorseKeys.TRAINING_BRUSHING_UNITS, BetterHorseKeys.BASE_JUMP,
                    BetterHorseKeys.JUMP, AttributeResolver::horseJumpStrength));

    private TrainingManager() {
    }

    public static boolean isTrainingEnabled(ConfigurationSection config) {
        return config.getBoolean("training.enabled", true);
    }

    public static boolean isCategoryEnabled(ConfigurationSection config, String category) {
        return config.getBoolean("training." + category + ".enabled", true);
    }

    /** Adds ridden blocks to the riding units and applies the new bonuses. */
    public static void addRidingUnits(AbstractHorse horse, double distance) {
        PersistentDataContainer data = horse.getPersistentDataContainer();
        data.set(BetterHorseKeys.TRAINING_RIDING_UNITS, PersistentDataType.DOUBLE,
                read(data, BetterHorseKeys.TRAINING_RIDING_UNITS, 0) + distance);
        recalculateAndApplyBonuses(horse);
    }

    /**
     * Sets each stat's attribute to its base times (1 + bonus / 100) and stores it. A horse
     * without a stored base first records its attribute's base value. Current health keeps its
     * share of the maximum.
     */
    public static void recalculateAndApplyBonuses(AbstractHorse horse) {
        ConfigurationSection config = BetterHorses.getInstance().getConfig();
        PersistentDataContainer data = horse.getPersistentDataContainer();
        for (Stat stat : STATS) {
            AttributeInstance attribute = horse.getAttribute(stat.attribute().get());
            if (attribute == null) {
                continue;
            }
            if (!data.has(stat.base(), PersistentDataType.DOUBLE)) {
                data.set(stat.base(), PersistentDataType.DOUBLE, attribute.getBaseValue());
            }
            double health = horse.getHealth();
            double previousMaximum = attribute.getValue();
            double value = trained(config, stat, data, data.get(stat.base(), PersistentDataType.DOUBLE));
            attribute.setBaseValue(value);
            data.set(stat.stored(), PersistentDataType.DOUBLE, value);
            if (stat.stored().equals(BetterHorseKeys.HEALTH)) {
                horse.setHealth(HorseStats.projectHealth(health, previousMaximum, attribute.getValue()));
            }
        }
    }

    /**
     * The same for stats stored in an item's data: only stats with a stored base, and a stored
     * current health is projected onto the new maximum. Returns true only when a value changed.
     */
    public static boolean normalizeStored(PersistentDataContainer data, ConfigurationSection config) {
        boolean changed = false;
        for (Stat stat : STATS) {
            if (!data.has(stat.base(), PersistentDataType.DOUBLE)) {
                continue;
            }
            double base = data.get(stat.base(), PersistentDataType.DOUBLE);
            double value = trained(config, stat, data, base);
            double previous = read(data, stat.stored(), base);
            if (data.has(stat.stored(), PersistentDataType.DOUBLE) && previous == value) {
                continue;
            }
            if (stat.stored().equals(BetterHorseKeys.HEALTH) && data.has(BetterHorseKeys.CURRENT_HEALTH, PersistentDataType.DOUBLE)) {
                data.set(BetterHorseKeys.CURRENT_HEALTH, PersistentDataType.DOUBLE, HorseStats.projectHealth(
                        data.get(BetterHorseKeys.CURRENT_HEALTH, PersistentDataType.DOUBLE), previous, value));
            }
            data.set(stat.stored(), PersistentDataType.DOUBLE, value);
            changed = true;
        }
        return changed;
    }

    private static double trained(ConfigurationSection config, Stat stat, PersistentDataContainer data, double base) {
        String path = "training." + stat.category();
        double perPercent = config.getDouble(path + ".units-per-percent", 100);
        if (!isTrainingEnabled(config) || !isCategoryEnabled(config, stat.category()) || !(perPercent > 0)) {
            return base;
        }
        double bonus = Math.min(config.getDouble(path + ".max-percent", 20), read(data, stat.units(), 0) / perPercent);
        return base * (1 + bonus / 100);
    }

    private static double read(PersistentDataContainer data, NamespacedKey key, double fallback) {
        return data.has(key, PersistentDataType.DOUBLE) ? data.get(key, PersistentDataType.DOUBLE) : fallback;
    }
}
