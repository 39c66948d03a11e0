package me.talromex.betterhorses.traits;

import org.bukkit.entity.AbstractHorse;

/** Temporary trait state is the potion effects that traits applied, recorded in memory. */
public final class TraitRegistry {
    private TraitRegistry() {
    }

    /** A horse that arrives starts with no temporary trait state. */
    public static void reconcileTemporaryState(AbstractHorse horse) {
        OwnedPotionEffects.forget(horse.getUniqueId());
    }
}
