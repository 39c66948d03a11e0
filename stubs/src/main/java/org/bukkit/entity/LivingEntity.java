// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.attribute.Attributable;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** An entity with health, attributes and potion effects that run out as it ticks. */
public abstract class LivingEntity extends Entity implements Attributable {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    private double health;
    private boolean dead;

    protected LivingEntity() {
        for (Attribute attribute : Attribute.values()) {
            attributes.put(attribute, new AttributeInstance(attribute));
        }
        health = maxHealth();
    }

    /**
     * Every attribute exists on every entity here, so this never returns null. Bukkit returns null
     * for an attribute that does not apply to the entity.
     */
    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    private double maxHealth() {
        return attributes.get(Attribute.MAX_HEALTH).getValue();
    }

    public double getHealth() {
        return Math.min(health, maxHealth());
    }

    /** Health 0 kills, with the death event. */
    public void setHealth(double value) {
        if (!(value >= 0 && value <= maxHealth())) {
            throw new IllegalArgumentException("Health value (" + value + ") must be between 0 and " + maxHealth());
        }
        health = value;
        if (value == 0 && !dead) {
            dead = true;
            call(this instanceof Player player ? new PlayerDeathEvent(player) : new EntityDeathEvent(this));
        }
    }

    @Override
    public boolean isDead() {
        return dead || super.isDead();
    }

    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    /** Without force, an effect of the same type already active stays. */
    public boolean addPotionEffect(PotionEffect effect, boolean force) {
        if (!force && effects.containsKey(effect.getType())) return false;
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    @Override
    public void tick() {
        super.tick();
        effects.replaceAll((type, effect) -> effect.withDuration(effect.getDuration() - 1));
        effects.values().removeIf(effect -> effect.getDuration() <= 0);
    }
}
