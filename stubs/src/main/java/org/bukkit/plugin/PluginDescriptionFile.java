// Stand-in of the Paper API (org.bukkit.plugin.PluginDescriptionFile): the fields of plugin.yml.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class PluginDescriptionFile {
    private final YamlConfiguration yaml;

    public PluginDescriptionFile(Reader reader) {
        this.yaml = YamlConfiguration.loadConfiguration(reader);
    }

    public String getName() { return yaml.getString("name"); }

    public String getVersion() { return yaml.getString("version", ""); }

    public String getMain() { return yaml.getString("main"); }

    public List<String> getSoftDepend() { return yaml.getStringList("softdepend"); }

    /** The commands section of plugin.yml, or null. */
    public ConfigurationSection getCommands() { return yaml.getConfigurationSection("commands"); }

    /** The permissions section of plugin.yml, or null. */
    public ConfigurationSection getPermissions() { return yaml.getConfigurationSection("permissions"); }
}
