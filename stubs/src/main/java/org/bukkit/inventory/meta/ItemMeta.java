// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.inventory.meta;

import java.io.Serializable;
import java.util.Objects;

import org.bukkit.persistence.PersistentDataContainer;

/** An item's meta: its persistent data and an optional maximum damage. Copies are handed out. */
public class ItemMeta implements Damageable, Cloneable, Serializable {
    /**
     * Equality here looks only at the persistent data and the maximum damage, since this stub
     * holds nothing else, while Bukkit's item meta also compares its other fields.
     */
    private PersistentDataContainer data = new PersistentDataContainer();
    private Integer maxDamage;

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public boolean hasMaxDamage() {
        return maxDamage != null;
    }

    @Override
    public int getMaxDamage() {
        if (maxDamage == null) throw new IllegalStateException("No maximum damage set");
        return maxDamage;
    }

    @Override
    public void setMaxDamage(Integer maxDamage) {
        this.maxDamage = maxDamage;
    }

    public boolean isEmpty() {
        return data.isEmpty() && maxDamage == null;
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.data = new PersistentDataContainer(data);
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta that && data.equals(that.data) && Objects.equals(maxDamage, that.maxDamage);
    }

    @Override
    public int hashCode() {
        return Objects.hash(data, maxDamage);
    }
}
