package me.talromex.betterhorses.listeners;

import me.talromex.betterhorses.utils.AttributeResolver;

import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Player;

/** A raised step height lasts only while a player rides the horse. */
public final class HorseStepHeightListener {
    private HorseStepHeightListener() {
    }

    /** A horse that arrives with no player on it gets the attribute's default step height back. */
    public static void reconcileTemporaryState(AbstractHorse horse) {
        if (horse.getPassengers().stream().anyMatch(Player.class::isInstance)) {
            return;
        }
        try {
            AttributeInstance stepHeight = horse.getAttribute(AttributeResolver.generic("STEP_HEIGHT"));
            if (stepHeight != null) {
                stepHeight.setBaseValue(stepHeight.getDefaultValue());
            }
        } catch (IllegalArgumentException | NoSuchFieldError ignored) {
            // This server has no step height attribute.
        }
    }
}
