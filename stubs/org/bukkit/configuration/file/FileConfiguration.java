// Stand-in for Bukkit's FileConfiguration: values by dotted path.
package org.bukkit.configuration.file;

import java.util.Map;

public record FileConfiguration(Map<String, Object> root) {
    /**
     * Ignores Bukkit's default-values section; a missing path gives null.
     */
    private Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) value = value instanceof Map<?, ?> map ? map.get(key) : null;
        return value;
    }

    public String getString(String path) { return getString(path, null); }
    public int getInt(String path, int def) { return get(path) instanceof Number number ? number.intValue() : def; }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }
}
