// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/** Items of this stand-in are plain serializable objects, so this is a plain object stream. */
public class BukkitObjectInputStream extends ObjectInputStream {
    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
    }
}
