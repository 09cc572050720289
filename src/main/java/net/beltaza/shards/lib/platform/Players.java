/*
 * Helpers over the online players.
 */
package net.beltaza.shards.lib.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Players {

    private Players() {
    }

    /** Runs the work for every online player, each on his own thread. */
    public static void each(Plugin plugin, Consumer<Player> work) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            Scheduler.atEntity(plugin, player, () -> work.accept(player));
        }
    }

    /** Names of the online players the sender can see that start with the prefix, case ignored. */
    public static List<String> visibleNames(CommandSender sender, String prefix) {
        String teil = prefix.toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if ((!(sender instanceof Player viewer) || viewer.canSee(player))
                    && player.getName().toLowerCase(Locale.ROOT).startsWith(teil)) {
                names.add(player.getName());
            }
        }
        return names;
    }
}
