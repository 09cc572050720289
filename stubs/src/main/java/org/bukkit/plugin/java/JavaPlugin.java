// Stand-in of the Paper API (org.bukkit.plugin.java.JavaPlugin): the stand-in server hands each plug-in its server, description and data folder through init.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;

    /** Called by the stand-in server before onEnable. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        // This is a plain logger found by plugin name; Paper's plugin logger adds the plugin name
        // as a prefix to each record.
        this.logger = Logger.getLogger(description.getName());
    }

    /** Called by the stand-in server: runs onEnable or onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override public final String getName() { return description.getName(); }

    @Override public final PluginDescriptionFile getDescription() { return description; }

    @Override public final File getDataFolder() { return dataFolder; }

    @Override public final Logger getLogger() { return logger; }

    @Override public final Server getServer() { return server; }

    @Override public final boolean isEnabled() { return enabled; }

    @Override
    public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    public PluginCommand getCommand(String name) {
        // The name is used as given, where Paper lowercases it and also tries it with the plugin
        // name as a prefix.
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    @Override public void onEnable() { }

    @Override public void onDisable() { }
}
