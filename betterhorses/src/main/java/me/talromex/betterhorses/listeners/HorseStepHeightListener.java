package me.talromex.betterhorses.listeners;

import me.talromex.betterhorses.utils.AttributeResolver;

import org.bukkit.Bukkit;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Player;

/** A raised step height lasts only while a player rides the horse. */
public final class HorseStepHeightListener {
    private HorseStepHeightListener() {
    }

    /**
     * A horse that arrives with no player on it gets its type's default step height back: a
     * horse's 1.0 or a camel's 1.5, not the attribute's general 0.6.
     */
    public static void reconcileTemporaryState(AbstractHorse horse) {
        if (horse.getPassengers().stream().anyMatch(Player.class::isInstance)) {
            return;
        }
        try {
            Attribute attribute = AttributeResolver.generic("STEP_HEIGHT");
            AttributeInstance stepHeight = horse.getAttribute(attribute);
            if (stepHeight != null) {
                stepHeight.setBaseValue(Bukkit.getUnsafe().getDefaultEntityAttributes(horse.getType().getKey())
                        .getAttribute(attribute).getBaseValue());
            }
        } catch (IllegalArgumentException | NoSuchFieldError ignored) {
            // This server has no step height attribute.
        }
    }
}
