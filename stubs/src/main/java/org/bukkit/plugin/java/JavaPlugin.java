// Stand-in for Paper's JavaPlugin: its folder, logger, config.yml and resources.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.*;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

    private final String name;
    private final File dataFolder;
    private final Logger logger;
    private FileConfiguration config;

    protected JavaPlugin() {
        // Reads plugin.yml itself; Paper's constructor throws unless Paper's plugin class loader
        // loaded the class.
        this.name = YamlConfiguration.loadConfiguration(
                new InputStreamReader(getResource("plugin.yml"), StandardCharsets.UTF_8)).getString("name", null);
        this.dataFolder = new File(Bukkit.getServer().getPluginsFolder(), name);
        this.logger = Logger.getLogger(name);
    }

    @Override
    public final String getName() {
        return name;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    public void saveResource(String resourcePath, boolean replace) {
        File target = new File(dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (replace || !target.exists()) {
                Files.createDirectories(dataFolder.toPath());
                Files.write(target.toPath(), in.readAllBytes());
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public void saveDefaultConfig() {
        saveResource("config.yml", false);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            // Loads the file without defaults, where Paper also sets the jar's config.yml as
            // defaults for missing keys.
            config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        }
        return config;
    }

}
