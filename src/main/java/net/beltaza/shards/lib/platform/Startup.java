/*
 * The one log line that tells the owner a plugin has started.
 */
package net.beltaza.shards.lib.platform;

import org.bukkit.plugin.Plugin;

public final class Startup {

    private Startup() {
    }

    /** Logs name and version of the started plugin. */
    public static void melde(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " v" + plugin.getDescription().getVersion() + " started.");
    }
}
