/*
 * Builds the storage backend named by the settings' storage section.
 */
package net.beltaza.shards.lib.storage;

import java.io.File;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

public final class StorageFactory {

    private StorageFactory() {
    }

    /** storage.type yaml (the only one): one YAML file per namespace under data/. */
    public static Storage baue(Plugin plugin, ConfigurationSection section) {
        String type = section == null ? "yaml" : section.getString("type", "yaml");
        if (!"yaml".equalsIgnoreCase(type)) {
            plugin.getLogger().warning("storage.type " + type + " is not known - YAML files are used.");
        }
        return new YamlStorage(new File(plugin.getDataFolder(), "data"));
    }
}
