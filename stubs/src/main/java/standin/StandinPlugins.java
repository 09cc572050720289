// Stand-in server: the stand-in plug-ins PlaceholderAPI, Vault (with an in-memory economy) and LuckPerms.
package standin;

import java.io.StringReader;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandinPlugins {
    static final String LP_COMMANDS = """
            commands:
              lp:
                usage: "/lp user <player> permission set|unset <node> [true|false]"
                permission: luckperms.admin
            """;

    private StandinPlugins() {
    }

    static PluginDescriptionFile description(String name, String more) {
        return new PluginDescriptionFile(new StringReader("name: " + name + "\nversion: 0-standin\n" + more));
    }

    /** PlaceholderAPI: the expansions live in the PlaceholderAPI class; they are dropped when it stops. */
    public static final class PlaceholderApi extends JavaPlugin {
        @Override
        public void onDisable() {
            PlaceholderAPI.unregisterAll();
        }
    }

    /** Vault: registers the in-memory economy as the Economy service. */
    public static final class Vault extends JavaPlugin {
        volatile StandinEconomy economy;

        @Override
        public void onEnable() {
            economy = new StandinEconomy();
            getServer().getServicesManager().register(Economy.class, economy, this, ServicePriority.Normal);
        }
    }

    /** Balances by UUID, in memory; every account starts at 0. */
    public static final class StandinEconomy implements Economy {
        private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

        @Override public boolean isEnabled() { return true; }

        @Override public String getName() { return "StandinEconomy"; }

        @Override public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }

        @Override public boolean has(OfflinePlayer player, double amount) { return getBalance(player) >= amount; }

        public synchronized void setBalance(OfflinePlayer player, double amount) { balances.put(player.getUniqueId(), amount); }

        @Override
        public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            double balance = getBalance(player);
            if (amount < 0 || balance < amount) {
                return new EconomyResponse(0, balance, EconomyResponse.ResponseType.FAILURE,
                        amount < 0 ? "Cannot withdraw a negative amount" : "Insufficient funds");
            }
            balances.put(player.getUniqueId(), balance - amount);
            return new EconomyResponse(amount, balance - amount, EconomyResponse.ResponseType.SUCCESS, null);
        }

        @Override
        public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            double balance = getBalance(player);
            if (amount < 0) {
                return new EconomyResponse(0, balance, EconomyResponse.ResponseType.FAILURE, "Cannot deposit a negative amount");
            }
            balances.put(player.getUniqueId(), balance + amount);
            return new EconomyResponse(amount, balance + amount, EconomyResponse.ResponseType.SUCCESS, null);
        }
    }

    /** LuckPerms: {@code lp user <player> permission set <node> [true|false]} and {@code ... unset <node>}, in memory. */
    public static final class LuckPerms extends JavaPlugin implements CommandExecutor {
        @Override
        public void onEnable() {
            getCommand("lp").setExecutor(this);
        }

        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (args.length < 5 || !args[0].equalsIgnoreCase("user") || !args[2].equalsIgnoreCase("permission")) {
                sender.sendMessage("[LP] Unknown command.");
                return false;
            }
            // Only players who joined in this process are found; real LuckPerms also finds users
            // it has stored.
            StandinPlayer player = ((StandinServer) getServer()).known(args[1]);
            if (player == null) {
                sender.sendMessage("[LP] A user for " + args[1] + " could not be found.");
                return false;
            }
            String node = args[4];
            if (args[3].equalsIgnoreCase("unset") && args.length == 5) {
                player.unsetPermission(node);
                sender.sendMessage("[LP] Unset " + node + " for " + player.getName() + ".");
                return true;
            }
            String value = args.length > 5 ? args[5].toLowerCase() : "true";
            if (!args[3].equalsIgnoreCase("set") || args.length > 6 || !value.equals("true") && !value.equals("false")) {
                sender.sendMessage("[LP] Unknown command.");
                return false;
            }
            // Kept on the player object only, so it is gone with the process; real LuckPerms saves
            // it to its storage.
            player.setPermission(node, Boolean.parseBoolean(value));
            sender.sendMessage("[LP] Set " + node + " to " + value + " for " + player.getName() + ".");
            return true;
        }
    }
}
