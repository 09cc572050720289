// Stand-in of the Paper API (org.bukkit.plugin.PluginDescriptionFile): the fields of plugin.yml.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final Map<?, ?> yaml;

    /**
     * Nothing is checked here: Paper rejects a plugin.yml without name, main or version, while
     * this stub loads it and getVersion then gives the text "null".
     */
    public PluginDescriptionFile(Reader reader) {
        this.yaml = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
    }

    private String text(String key) {
        Object value = yaml.get(key);
        return value == null ? null : String.valueOf(value);
    }

    public String getName() { return text("name"); }

    public String getVersion() { return String.valueOf(yaml.get("version")); }

    public String getMain() { return text("main"); }

    public List<String> getSoftDepend() {
        List<String> names = new ArrayList<>();
        if (yaml.get("softdepend") instanceof List<?> list) {
            list.forEach(name -> names.add(String.valueOf(name)));
        }
        return names;
    }

    /** Each command with its keys (usage, permission, ...). */
    public Map<String, Map<String, Object>> getCommands() {
        Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
        if (yaml.get("commands") instanceof Map<?, ?> map) {
            map.forEach((name, keys) -> {
                Map<String, Object> values = new LinkedHashMap<>();
                if (keys instanceof Map<?, ?> given) {
                    given.forEach((key, value) -> values.put(String.valueOf(key), value));
                }
                commands.put(String.valueOf(name), values);
            });
        }
        return commands;
    }

    public List<Permission> getPermissions() {
        List<Permission> permissions = new ArrayList<>();
        if (yaml.get("permissions") instanceof Map<?, ?> map) {
            map.forEach((name, keys) -> {
                Map<?, ?> values = keys instanceof Map<?, ?> given ? given : Map.of();
                // An unknown default word falls back to OP here, where Paper throws, and children
                // are not read.
                PermissionDefault fallback = values.get("default") == null ? null
                        : PermissionDefault.getByName(String.valueOf(values.get("default")));
                Object description = values.get("description");
                permissions.add(new Permission(String.valueOf(name), description == null ? "" : String.valueOf(description), fallback));
            });
        }
        return permissions;
    }
}
