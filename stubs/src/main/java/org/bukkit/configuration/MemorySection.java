// Stand-in for Paper's MemorySection: nested maps read by dotted paths.
package org.bukkit.configuration;

import java.util.*;

public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map;

    protected MemorySection(Map<String, Object> map) {
        this.map = map;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof Map) {
                getConfigurationSection(key).getKeys(true).forEach(child -> keys.add(key + "." + child));
            }
        });
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    public Object get(String path) {
        Object node = map;
        for (String key : path.split("\\.")) {
            node = node instanceof Map<?, ?> section ? section.get(key) : null;
        }
        return node;
    }

    /** A map value becomes a section, and a dotted key inside it a nested path, as YAML loading does. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        Map<String, Object> node = map;
        String[] keys = path.split("\\.");
        for (int index = 0; index < keys.length - 1; index++) {
            node = (Map<String, Object>) node.computeIfAbsent(keys[index], key -> new LinkedHashMap<>());
        }
        if (value instanceof Map<?, ?> section) {
            node.put(keys[keys.length - 1], new LinkedHashMap<>());
            section.forEach((key, child) -> set(path + "." + key, child));
        } else {
            node.put(keys[keys.length - 1], value);
        }
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number value ? value.longValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number value ? value.doubleValue() : def;
    }

    private List<?> list(String path) {
        return get(path) instanceof List<?> list ? list : List.of();
    }

    @Override
    public List<String> getStringList(String path) {
        // Turns each non-null element into text, maps and lists included; Bukkit keeps only
        // strings and primitive wrappers.
        return list(path).stream().filter(Objects::nonNull).map(String::valueOf).toList();
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        // Keeps only numbers; Bukkit also parses numeric strings such as "5".
        return list(path).stream().filter(Number.class::isInstance).map(value -> ((Number) value).intValue()).toList();
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof Map;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> section ? new MemorySection((Map<String, Object>) section) : null;
    }
}
