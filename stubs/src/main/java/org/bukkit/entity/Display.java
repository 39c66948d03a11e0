// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public abstract class Display extends Entity {
    public enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    private Billboard billboard = Billboard.FIXED;
    private float viewRange = 1F;
    private float shadowRadius;
    private float shadowStrength = 1F;
    private Transformation transformation;

    public void setBillboard(Billboard billboard) {
        this.billboard = billboard;
    }

    public float getViewRange() {
        return viewRange;
    }

    public void setViewRange(float range) {
        viewRange = range;
    }

    public void setShadowRadius(float radius) {
        shadowRadius = radius;
    }

    public void setShadowStrength(float strength) {
        shadowStrength = strength;
    }

    /**
     * A null transformation is stored here, while Bukkit rejects it with an exception.
     */
    public void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }
}
