/*
 * Deprecated subclass of BetterHorseNeuterEvent that adds no state of its own. Each getter returns
 * the parent's value, and getHandlers and getHandlerList return whatever the parent's static
 * getHandlerList returns.
 */
package me.talromex.betterhorses.api.events;

import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.jetbrains.annotations.NotNull;

@Deprecated
public final class BetterHorseEntityNeuterEvent extends BetterHorseNeuterEvent {

    public BetterHorseEntityNeuterEvent(@NotNull Player player, @NotNull AbstractHorse horse, @NotNull EquipmentSlot hand) {
        super(player, horse, hand);
    }

    @Override
    @NotNull
    public Player getPlayer() {
        return super.getPlayer();
    }

    @Override
    @NotNull
    public AbstractHorse getHorse() {
        return super.getHorse();
    }

    @Override
    @NotNull
    public EquipmentSlot getHand() {
        return super.getHand();
    }

    @Override
    @NotNull
    public HandlerList getHandlers() {
        return getHandlerList();
    }

    /**
     * Returning the parent's list instead of a separate one means listeners registered against
     * this class land in the same HandlerList as those registered against the parent.
     */
    public static HandlerList getHandlerList() {
        return BetterHorseNeuterEvent.getHandlerList();
    }
}
