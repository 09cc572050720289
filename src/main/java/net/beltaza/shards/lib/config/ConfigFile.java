/*
 * One YAML file in the plugin's data folder with its bundled default of the same path. load writes
 * the default when the file is missing, reads the file and, with update, adds the keys the default
 * has and the file lacks - except below the owner paths, whose maps belong to the owner. A broken
 * file is logged and the default is used in memory, the file itself is left alone.
 */
package net.beltaza.shards.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public final class ConfigFile {

    private final Plugin plugin;
    private final String path;
    /** Named once, kept for every later load. */
    private List<String> ownerPaths = List.of();
    private YamlConfiguration yaml = new YamlConfiguration();

    public ConfigFile(Plugin plugin, String relativePath) {
        this.plugin = plugin;
        this.path = relativePath;
    }

    /** The config file of a bundled file in the data folder. */
    public static ConfigFile shared(Plugin plugin, String file) {
        return new ConfigFile(plugin, file);
    }

    public ConfigFile load(boolean update, String... ownerPaths) {
        if (ownerPaths.length > 0) {
            this.ownerPaths = List.of(ownerPaths);
        }
        File file = new File(plugin.getDataFolder(), path);
        if (!file.exists()) {
            writeDefault(file);
        }
        YamlConfiguration defaults = bundled();
        YamlConfiguration loaded = new YamlConfiguration();
        try {
            loaded.load(file);
        } catch (IOException | InvalidConfigurationException broken) {
            plugin.getLogger().severe("plugins/" + plugin.getName() + "/" + path + " could not be read ("
                    + broken.getMessage() + ") - the defaults are used until it is fixed.");
            yaml = defaults;
            return this;
        }
        yaml = loaded;
        if (update && ergaenze(defaults)) {
            try {
                yaml.save(file);
            } catch (IOException broken) {
                plugin.getLogger().warning("Could not add the new keys to " + path + ": " + broken);
            }
        }
        return this;
    }

    /** Adds the missing default keys; true when one was added. */
    private boolean ergaenze(YamlConfiguration defaults) {
        boolean added = false;
        for (String key : defaults.getKeys(true)) {
            if (defaults.isConfigurationSection(key) || yaml.contains(key) || owned(key)) {
                continue;
            }
            yaml.set(key, defaults.get(key));
            added = true;
        }
        return added;
    }

    private boolean owned(String key) {
        for (String owner : ownerPaths) {
            if (key.equals(owner) || key.startsWith(owner + ".")) {
                return true;
            }
        }
        return false;
    }

    private void writeDefault(File file) {
        try (InputStream in = plugin.getResource(path)) {
            if (in == null) {
                return;
            }
            file.getParentFile().mkdirs();
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException broken) {
            plugin.getLogger().warning("Could not write " + path + ": " + broken);
        }
    }

    private YamlConfiguration bundled() {
        try (InputStream in = plugin.getResource(path)) {
            return in == null ? new YamlConfiguration()
                    : YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException broken) {
            return new YamlConfiguration();
        }
    }

    public YamlConfiguration yaml() {
        return yaml;
    }

    /** The path as given, relative to the data folder. */
    public String realPath() {
        return path;
    }
}
