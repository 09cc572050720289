/*
 * The base every BeltaZa plugin builds on: a JavaPlugin that can switch itself off again when its
 * start fails.
 */
package net.beltaza.shards.lib;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class SKModule extends JavaPlugin {

    /** Disables this plugin through the plugin manager. */
    protected void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }
}
