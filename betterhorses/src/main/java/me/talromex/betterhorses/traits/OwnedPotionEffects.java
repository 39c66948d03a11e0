/*
 * Adds and clears potion effects while remembering, per entity and effect type, the tick at which
 * each effect it added should end. apply and clear first ask owns whether the live effect matches
 * that record, and leave any mismatching effect untouched. Time is measured in the entity's ticks
 * lived, and forget drops an entity's records without removing any effect.
 */
package me.talromex.betterhorses.traits;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.LivingEntity;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

// Only touches effects this class created. Unknown amplifiers or flags make
// the effect externally owned, and neither apply nor clear may replace or
// remove it.
public final class OwnedPotionEffects {
    /**
     * Maps entity UUID to effect type to expected end tick. An entry is written only after
     * addPotionEffect reports success.
     */
    private static final Map<UUID, Map<PotionEffectType, Long>> EXPIRIES =
            new ConcurrentHashMap<>();

    private OwnedPotionEffects() {
    }

    public static void apply(LivingEntity entity, PotionEffectType type, int ticks) {
        PotionEffect active = entity.getPotionEffect(type);
        if (active != null && !owns(entity, active)) {
            return;
        }

        // Zero or negative requests become a one-tick effect. The expiry uses the same units, so
        // ticks lived 100 and duration 200 give 300.
        int duration = Math.max(1, ticks);
        PotionEffect managed = new PotionEffect(type, duration, 0, false, false, false);
        UUID id = entity.getUniqueId();
        long expiry = entity.getTicksLived() + (long) duration;
        if (entity.addPotionEffect(managed, true)) {
            EXPIRIES.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>()).put(type, expiry);
        }
    }

    public static void clear(LivingEntity entity, PotionEffectType type) {
        PotionEffect active = entity.getPotionEffect(type);
        // Ownership must be decided before the record is removed, because owns reads that record.
        boolean owned = active != null && owns(entity, active);
        Map<PotionEffectType, Long> effects = EXPIRIES.get(entity.getUniqueId());
        if (effects != null) {
            effects.remove(type);
            if (effects.isEmpty()) EXPIRIES.remove(entity.getUniqueId(), effects);
        }
        if (owned) entity.removePotionEffect(type);
    }

    public static void forget(UUID entityId) {
        EXPIRIES.remove(entityId);
    }

    private static boolean owns(LivingEntity entity, PotionEffect active) {
        Map<PotionEffectType, Long> effects = EXPIRIES.get(entity.getUniqueId());
        Long expiry = effects == null ? null : effects.get(active.getType());
        if (expiry == null || active.getAmplifier() != 0 || active.isAmbient()
                || active.hasParticles() || active.hasIcon()) {
            return false;
        }
        long remaining = expiry - entity.getTicksLived();
        // Allows two ticks of drift. With expiry 300 at ticks lived 250, durations 48 to 52 count
        // as owned, and ownership holds until two ticks past expiry.
        return remaining >= -2L && Math.abs(active.getDuration() - remaining) <= 2L;
    }
}
