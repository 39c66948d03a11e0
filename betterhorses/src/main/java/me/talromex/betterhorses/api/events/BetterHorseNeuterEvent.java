/*
 * A custom Bukkit event that carries the player, the horse and the hand used to neuter it. It does
 * not implement Cancellable, so listeners can only observe it. The constructor rejects nulls,
 * throwing NullPointerException with the argument's name.
 */
package me.talromex.betterhorses.api.events;

import java.util.Objects;

import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.jetbrains.annotations.NotNull;

/** Called when a player neuters a horse with the item in the given hand. */
public class BetterHorseNeuterEvent extends Event {

    /**
     * Shared by every instance. Bukkit finds it through the static getHandlerList when a listener
     * registers for this event type.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final AbstractHorse horse;
    private final EquipmentSlot hand;

    public BetterHorseNeuterEvent(@NotNull Player player, @NotNull AbstractHorse horse, @NotNull EquipmentSlot hand) {
        this.player = Objects.requireNonNull(player, "player");
        this.horse = Objects.requireNonNull(horse, "horse");
        this.hand = Objects.requireNonNull(hand, "hand");
    }

    @NotNull
    public Player getPlayer() {
        return player;
    }

    @NotNull
    public AbstractHorse getHorse() {
        return horse;
    }

    @NotNull
    public EquipmentSlot getHand() {
        return hand;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
