// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit;

public enum ChatColor {
    RED('c'), GREEN('a'), GOLD('6'), WHITE('f');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    public static String stripColor(String text) {
        return text == null ? null : text.replaceAll("§[0-9a-fk-or]", "");
    }

    @Override
    public String toString() {
        return "§" + code;
    }
}
