// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.entity;

import org.bukkit.attribute.Attribute;

/** Every horse-like mount: tamed, adult and in love mode as the host sets them. */
public abstract class AbstractHorse extends LivingEntity {
    private boolean tamed;
    private boolean adult = true;
    private boolean loveMode;

    protected AbstractHorse() {
        getAttribute(Attribute.MOVEMENT_SPEED).setBaseValue(0.225);
        getAttribute(Attribute.STEP_HEIGHT).setBaseValue(1);
    }

    public boolean isTamed() {
        return tamed;
    }

    public void setTamed(boolean tamed) {
        this.tamed = tamed;
    }

    public boolean isAdult() {
        return adult;
    }

    public void setAdult(boolean adult) {
        this.adult = adult;
    }

    public boolean isLoveMode() {
        return loveMode;
    }

    public void setLoveMode(boolean loveMode) {
        this.loveMode = loveMode;
    }
}
