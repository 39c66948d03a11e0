/*
 * Looks up Bukkit particle, potion-effect and enchantment constants by name through reflection, so
 * one build can run on server APIs that spell them differently, and reads an item's maximum
 * damage. The three public lookups all go through constant, which normalizes each candidate and
 * returns the first matching static value, throwing IllegalArgumentException if none matches.
 */
package me.talromex.betterhorses.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.potion.PotionEffectType;

public final class RuntimeCompat {
    private RuntimeCompat() {
    }

    /**
     * Each normalized name is tried in the order given, followed by its paired spelling;
     * particle("smoke") tries SMOKE, then SMOKE_NORMAL.
     */
    public static Particle particle(String... names) {
        List<String> aliases = new ArrayList<>();
        for (String name : names) {
            String key = normalize(name);
            aliases.add(key);
            // Particle constants were renamed between server versions, so try both spellings
            if (key.equals("SMOKE")) aliases.add("SMOKE_NORMAL");
            if (key.equals("SMOKE_NORMAL")) aliases.add("SMOKE");
            if (key.equals("WITCH")) aliases.add("SPELL_WITCH");
            if (key.equals("SPELL_WITCH")) aliases.add("WITCH");
        }
        return constant(Particle.class, aliases.toArray(String[]::new));
    }

    public static PotionEffectType potion(String... names) {
        return constant(PotionEffectType.class, names);
    }

    public static Enchantment enchantment(String... names) {
        return constant(Enchantment.class, names);
    }

    // Returns the first public static field of the given type matching one of the names
    static <T> T constant(Class<T> type, String... names) {
        for (String name : names) {
            try {
                Field field = type.getField(normalize(name));
                // getField also returns public instance fields, and get(null) on those would throw
                // NullPointerException, which the catch below does not handle.
                if (!Modifier.isStatic(field.getModifiers())) continue;
                Object value = field.get(null);
                // A missing name or a value of another type falls through to the next candidate.
                if (type.isInstance(value)) return type.cast(value);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        throw new IllegalArgumentException("No supported " + type.getSimpleName() + " for " + String.join(", ", names));
    }

    public static int maximumDamage(Damageable metadata, Material material) {
        // The max damage accessors only exist on newer APIs, so they are looked up reflectively
        try {
            if (Boolean.TRUE.equals(Damageable.class.getMethod("hasMaxDamage").invoke(metadata))) {
                Object maximum = Damageable.class.getMethod("getMaxDamage").invoke(metadata);
                // Negative values are clamped to zero; otherwise the material's default durability
                // is used.
                if (maximum instanceof Number value) return Math.max(0, value.intValue());
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
        return material.getMaxDurability();
    }

    private static String normalize(String name) {
        // Turns " slow-falling " into "SLOW_FALLING"; a null name throws NullPointerException.
        return name.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
    }
}
