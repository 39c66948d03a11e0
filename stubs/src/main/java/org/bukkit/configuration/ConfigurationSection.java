// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Values under dotted paths; nested maps become sections, and a dotted key nests as a path does.
 * A configuration may choose another separator before it loads; its sections share it.
 */
public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();
    protected char separator = '.';

    public Object get(String path) {
        return get(path, null);
    }

    /**
     * An empty path gives the fallback here, unlike Bukkit, which returns the section itself.
     */
    public Object get(String path, Object fallback) {
        int dot = path.indexOf(separator);
        Object value = values.get(dot < 0 ? path : path.substring(0, dot));
        if (dot < 0) return value == null ? fallback : value;
        return value instanceof ConfigurationSection section ? section.get(path.substring(dot + 1), fallback) : fallback;
    }

    /**
     * A Map value is turned into a section here, while Bukkit stores it as it is.
     */
    public void set(String path, Object value) {
        int dot = path.indexOf(separator);
        if (dot < 0) {
            if (value == null) values.remove(path); else values.put(path, value instanceof Map<?, ?> map ? section(map) : value);
            return;
        }
        // A null value under a missing section still creates an empty section here, while Bukkit
        // returns without creating one.
        Object child = values.get(path.substring(0, dot));
        if (!(child instanceof ConfigurationSection)) {
            child = section(Map.of());
            values.put(path.substring(0, dot), child);
        }
        ((ConfigurationSection) child).set(path.substring(dot + 1), value);
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection section) {
                section.getKeys(true).forEach(child -> keys.add(key + separator + child));
            }
        });
        return keys;
    }

    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        getKeys(deep).forEach(key -> result.put(key, get(key)));
        return result;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String fallback) {
        Object value = get(path, fallback);
        return value != null ? value.toString() : fallback;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean fallback) {
        return get(path, fallback) instanceof Boolean value ? value : fallback;
    }

    public int getInt(String path, int fallback) {
        return get(path, fallback) instanceof Number value ? value.intValue() : fallback;
    }

    public double getDouble(String path) {
        return getDouble(path, 0);
    }

    public double getDouble(String path, double fallback) {
        return get(path, fallback) instanceof Number value ? value.doubleValue() : fallback;
    }

    /** Strings and plain values of the list at the path, as strings. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object value : list) {
                if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character) {
                    result.add(String.valueOf(value));
                }
            }
        }
        return result;
    }

    protected void replace(Map<?, ?> map) {
        values.clear();
        map.forEach((key, value) -> set(String.valueOf(key), value));
    }

    protected Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        values.forEach((key, value) -> result.put(key, value instanceof ConfigurationSection section ? section.toMap() : value));
        return result;
    }

    private ConfigurationSection section(Map<?, ?> map) {
        ConfigurationSection section = new ConfigurationSection();
        section.separator = separator;
        section.replace(map);
        return section;
    }
}
