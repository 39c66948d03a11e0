// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.inventory.meta;

public interface Damageable {
    boolean hasMaxDamage();

    int getMaxDamage();

    void setMaxDamage(Integer maxDamage);
}
