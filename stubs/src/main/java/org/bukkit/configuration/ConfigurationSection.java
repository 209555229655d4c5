// Stand-in for Bukkit's configuration sections: values under dotted paths, nested maps held as
// sections, and a defaults section that answers for paths this one lacks.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bukkit's ConfigurationSection is an interface; here it is a concrete class that holds the values
 * itself and always splits paths on a dot.
 */
public class ConfigurationSection {
    protected final Map<String, Object> values = new LinkedHashMap<String, Object>();
    protected ConfigurationSection defaults;

    /** The value stored under path in this section alone, without defaults. */
    protected Object find(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        Object child = values.get(path.substring(0, dot));
        return child instanceof ConfigurationSection ? ((ConfigurationSection) child).get(path.substring(dot + 1)) : null;
    }

    public Object get(String path) {
        Object value = find(path);
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    /** Stores value under path; a map is stored as a section, and null removes the path. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            Object child = values.get(path.substring(0, dot));
            if (!(child instanceof ConfigurationSection)) {
                child = new ConfigurationSection();
                values.put(path.substring(0, dot), child);
            }
            ((ConfigurationSection) child).set(path.substring(dot + 1), value);
        } else if (value == null) {
            values.remove(path);
        } else if (value instanceof Map) {
            ConfigurationSection section = new ConfigurationSection();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                section.set(String.valueOf(e.getKey()), e.getValue());
            }
            values.put(path, section);
        } else {
            values.put(path, value);
        }
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String path) {
        return Boolean.TRUE.equals(get(path));
    }

    public int getInt(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public long getLong(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    public double getDouble(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    public List<?> getList(String path) {
        Object value = get(path);
        return value instanceof List ? (List<?>) value : null;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }

    /**
     * The deep flag is ignored, so only this section's own top-level keys come back; Bukkit's
     * getKeys(true) also lists every nested path, such as a.b.
     */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<String>(values.keySet());
    }

    /** This section as plain nested maps, ready for YAML. */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object value = e.getValue();
            map.put(e.getKey(), value instanceof ConfigurationSection ? ((ConfigurationSection) value).toMap() : value);
        }
        return map;
    }

    /** Sets each default leaf that this section lacks. */
    protected void copyMissing(ConfigurationSection from, String prefix) {
        for (Map.Entry<String, Object> e : from.values.entrySet()) {
            if (e.getValue() instanceof ConfigurationSection) {
                copyMissing((ConfigurationSection) e.getValue(), prefix + e.getKey() + ".");
            } else if (find(prefix + e.getKey()) == null) {
                set(prefix + e.getKey(), e.getValue());
            }
        }
    }
}
