// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.attribute;

/** An attribute of one entity; with no modifiers its value is its base value. */
public class AttributeInstance {
    private final Attribute attribute;
    private double baseValue;

    public AttributeInstance(Attribute attribute) {
        this.attribute = attribute;
        baseValue = attribute.getDefaultValue();
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public double getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(double value) {
        baseValue = value;
    }

    public double getValue() {
        return baseValue;
    }

    public double getDefaultValue() {
        return attribute.getDefaultValue();
    }
}
