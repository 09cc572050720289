/*
 * Handles the shop command and its tab completion. Reload is checked first and works for any
 * sender with the admin permission; everything else needs a player with the shop permission while
 * the shop is enabled. The player then gets either a named category page or the main page, with a
 * return key handed on to the back button.
 */
package net.beltaza.shards;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** The shard shop command. */
public final class ShopCommand implements CommandExecutor, TabCompleter {

    private final ShardsPlugin plugin;

    public ShopCommand(ShardsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A direct command always starts with an empty return key.
        return oeffne(sender, args, "");
    }

    /**
     * Handles the command: "reload" reloads the shop, otherwise the shop (or a category given as the
     * only argument) opens for a player after the permission and on/off checks. {@code returnKey} is
     * handed to the opened menu's back button. Always true - the command was handled.
     */
    public boolean oeffne(CommandSender sender, String[] args, String returnKey) {
        // Checked before the sender type, so a console with the permission can reload too.
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("skshards.admin")) {
                plugin.tell(sender, "no-permission", plugin.werte(null, Map.of()));
                return true;
            }
            plugin.reload();
            // The count is the number of categories after the reload.
            plugin.tell(sender, "reloaded", plugin.werte(null, Map.of("count", String.valueOf(plugin.categories().size()))));
            return true;
        }

        if (sender instanceof Player player) {
            if (!player.hasPermission("skshards.shop")) {
                plugin.tell(player, "no-permission", plugin.werte(player, Map.of()));
                return true;
            }
            if (!plugin.shopEnabled()) {
                plugin.refuse(player, "shop-disabled", plugin.werte(player, Map.of()));
                return true;
            }
            // "return <key>" on the command replaces the given return key.
            String backTo = returnKey;
            // With "return <key>", args has two or more entries, so the category branch below is
            // skipped and the main page opens.
            if (args.length >= 2 && args[0].equalsIgnoreCase("return"))
                backTo = args[1];
            // A category given on the command skips the main page.
            if (args.length == 1) {
                // Only exactly one argument is tried as a category; an unknown name falls through
                // to the main page.
                ShopCategory category = plugin.category(args[0]);
                if (category != null) {
                    new ShopCategoryMenu(player, plugin, category, backTo).open();
                    return true;
                }
            }
            ShopMenu.openFor(player, plugin, backTo);
            return true;
        }

        // Any non-player sender that did not ask for reload ends here.
        plugin.tell(sender, "players-only");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> result = new ArrayList<>();
        if (args.length == 1) {
            // Only the typed text is lowercased; ids are matched as stored, so only ids that begin
            // with lowercase text can match.
            String partial = args[0].toLowerCase(Locale.ROOT);
            for (ShopCategory category : plugin.categories())
                if (category.id().startsWith(partial))
                    result.add(category.id());
        }
        return result;
    }
}
