// Stand-in for Paper's ConfigurationSection.
package org.bukkit.configuration;

import java.util.*;

public interface ConfigurationSection {

    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    String getString(String path, String def);

    boolean getBoolean(String path, boolean def);

    long getLong(String path, long def);

    double getDouble(String path, double def);

    List<String> getStringList(String path);

    List<Integer> getIntegerList(String path);

    boolean isConfigurationSection(String path);

    ConfigurationSection getConfigurationSection(String path);
}
