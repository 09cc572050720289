/*
 * Helpers over the menus open for the online players.
 */
package net.beltaza.shards.lib.gui;

import java.util.function.Predicate;

import net.beltaza.shards.lib.platform.Players;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

public final class Menus {

    private Menus() {
    }

    /** Closes the open inventory of every player whose open menu matches. */
    public static void closeAll(Plugin plugin, Predicate<InventoryHolder> which) {
        Players.each(plugin, player -> {
            if (which.test(player.getOpenInventory().getTopInventory().getHolder())) {
                player.closeInventory();
            }
        });
    }
}
