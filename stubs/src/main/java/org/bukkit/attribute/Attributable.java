// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.attribute;

public interface Attributable {
    AttributeInstance getAttribute(Attribute attribute);
}
