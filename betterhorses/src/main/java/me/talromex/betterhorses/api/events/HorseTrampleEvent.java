/*
 * A cancellable Bukkit event that carries a rider, a horse and a trampled target, plus three
 * outcomes listeners may change: damage, a knockback vector and a cooldown in ticks. Both
 * constructors send every mutable value through its setter, so the same checks apply at
 * construction and on every later change. The knockback vector is copied when set and again when
 * read, so no caller holds a reference to the stored one.
 */
package me.talromex.betterhorses.api.events;

import java.util.Objects;

import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

public final class HorseTrampleEvent extends Event implements Cancellable {

    /**
     * Bukkit finds an event's handlers through the static getHandlerList, so the list is one
     * shared static instance.
     */
    private final static HandlerList HANDLERS = new HandlerList();

    private final Player rider;
    private final AbstractHorse horse;
    private final LivingEntity target;
    private double damage;
    private Vector knockback;
    private int cooldownTicks;
    private boolean cancelled;

    public HorseTrampleEvent(@NotNull Player rider,
                             @NotNull AbstractHorse horse,
                             @NotNull LivingEntity target,
                             double damage,
                             @NotNull Vector knockback) {
        // The short constructor uses a cooldown of zero ticks.
        this(rider, horse, target, damage, knockback, 0);
    }

    public HorseTrampleEvent(@NotNull Player rider,
                             @NotNull AbstractHorse horse,
                             @NotNull LivingEntity target,
                             double damage,
                             @NotNull Vector knockback,
                             int cooldownTicks) {
        this.rider = Objects.requireNonNull(rider, "rider");
        this.horse = Objects.requireNonNull(horse, "horse");
        this.target = Objects.requireNonNull(target, "target");
        setDamage(damage);
        setKnockback(knockback);
        setCooldownTicks(cooldownTicks);
    }

    /**
     * getPlayer and getRider return the same field.
     */
    @NotNull
    public Player getPlayer() {
        return rider;
    }

    @NotNull
    public Player getRider() {
        return rider;
    }

    @NotNull
    public AbstractHorse getHorse() {
        return horse;
    }

    @NotNull
    public LivingEntity getTarget() {
        return target;
    }

    public double getDamage() {
        return damage;
    }

    public void setDamage(double damage) {
        // NaN and infinities fail isFinite and are rejected. -0.0 is accepted, because -0.0 < 0 is
        // false.
        if (!Double.isFinite(damage) || damage < 0) {
            throw new IllegalArgumentException("Damage must be finite and nonnegative");
        }
        this.damage = damage;
    }

    @NotNull
    public Vector getKnockback() {
        // A clone is returned, so changing the returned vector does not alter the event.
        return knockback.clone();
    }

    public void setKnockback(@NotNull Vector knockback) {
        Objects.requireNonNull(knockback, "knockback");
        double x = knockback.getX();
        double y = knockback.getY();
        double z = knockback.getZ();
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            throw new IllegalArgumentException("Knockback components must be finite");
        }
        // The three checked components are copied into a new Vector. Later changes to the caller's
        // vector therefore do not reach the event.
        this.knockback = new Vector(x, y, z);
    }

    public int getCooldownTicks() {
        return cooldownTicks;
    }

    public void setCooldownTicks(int cooldownTicks) {
        // Zero is allowed; only negative tick counts throw.
        if (cooldownTicks < 0) {
            throw new IllegalArgumentException("Cooldown ticks must be nonnegative");
        }
        this.cooldownTicks = cooldownTicks;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
