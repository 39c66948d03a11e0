/*
 * Maps entities and typed names to mount types, and derives each type's config path once, in the
 * constructor. fromEntity tests the constants in declaration order and returns the first whose
 * interface the entity implements.
 */
package me.talromex.betterhorses.utils;

import java.util.Locale;
import java.util.Optional;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Camel;
import org.bukkit.entity.Donkey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Llama;
import org.bukkit.entity.Mule;
import org.bukkit.entity.SkeletonHorse;
import org.bukkit.entity.ZombieHorse;

/** The mounts the plug-in works with, each switched on or off under mounts.<type> in config. */
public enum SupportedMountType {
    HORSE(Horse.class),
    DONKEY(Donkey.class),
    MULE(Mule.class),
    SKELETON_HORSE(SkeletonHorse.class),
    ZOMBIE_HORSE(ZombieHorse.class),
    CAMEL(Camel.class),
    LLAMA(Llama.class);

    private final Class<? extends AbstractHorse> type;
    /** The config section of this type, for example mounts.skeleton-horse. */
    final String path;

    SupportedMountType(Class<? extends AbstractHorse> type) {
        this.type = type;
        // SKELETON_HORSE becomes mounts.skeleton-horse: the name is lower-cased and underscores
        // are turned into hyphens.
        this.path = "mounts." + name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    public static Optional<SupportedMountType> fromEntity(Entity entity) {
        for (SupportedMountType value : values()) {
            // isInstance also accepts subtypes, so a trader llama maps to LLAMA.
            if (value.type.isInstance(entity)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }

    /** Singular or plural, in any case, with or without separators: "Skeleton_Horses" works. */
    public static Optional<SupportedMountType> fromUserInput(String input) {
        // Null becomes empty, which matches no constant. "Skeleton_Horses" becomes skeletonhorses.
        String normalized = input == null ? "" : input.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "").replace(" ", "");
        for (SupportedMountType value : values()) {
            String name = value.name().toLowerCase(Locale.ROOT).replace("_", "");
            // Plural means only a trailing s: skeletonhorses equals skeletonhorse plus s, and no
            // other ending is accepted.
            if (normalized.equals(name) || normalized.equals(name + "s")) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }

    public boolean isEnabled(ConfigurationSection config) {
        // A type with no enabled key counts as on.
        return config.getBoolean(path + ".enabled", true);
    }

    public static boolean isSupported(Entity entity) {
        // An entity is supported whenever it matches a constant, whether or not that type is
        // enabled in config.
        return fromEntity(entity).isPresent();
    }
}
