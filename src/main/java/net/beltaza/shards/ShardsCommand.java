/*
 * Handles the /shards command and its tab completion. onCommand lowercases the first argument and
 * routes "level set" before anything else. It then dispatches the subcommands that any sender,
 * console included, can run: reload, give/take/set, booster, bal and top. The remaining forms need
 * a Player holding skshards.use and open menus, pay or the shop. Every guarded step goes through
 * darf, which sends the refusal itself, and all handlers return true, so Bukkit never falls back
 * to printing the plugin.yml usage. Amounts pass through parseAmount, and every store change is
 * followed by save(false, false).
 */
package net.beltaza.shards;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.beltaza.shards.lib.economy.EconomyHook;
import net.beltaza.shards.lib.platform.Players;
import net.beltaza.shards.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** Der Befehl {@code /shards}. Ohne Argument geht das Menü auf, sonst folgen Unterbefehle für Spieler und Verwaltung. */
public final class ShardsCommand implements CommandExecutor, TabCompleter {

    private final ShardsPlugin plugin;

    public ShardsCommand(ShardsPlugin plugin) {
        this.plugin = plugin;
    }

    /** Ein Komma gilt als Dezimaltrennzeichen, wenn ihm ein oder zwei Ziffern und höchstens ein Grössenbuchstabe (K/M/B/T) folgen, etwa {@code 2,5M} oder {@code 1,50}. */
    private static final Pattern DEZIMALKOMMA =
            Pattern.compile("^\\d+,\\d{1,2}[kmbtKMBT]?$");

    /**
     * Any result of zero or below, a null input or a value too large for a long yields 0, and
     * callers treat 0 as invalid. For example "2,5M" matches DEZIMALKOMMA and is handed on as
     * "2.5M", while "1,000" has three digits after the comma and reaches EconomyHook unchanged.
     */
    public static long parseAmount(String input) {
        if (input == null) {
            return 0L;
        }
        String eingabe = input.trim();
        if (DEZIMALKOMMA.matcher(eingabe).matches()) {
            eingabe = eingabe.replace(',', '.');
        }
        double betrag = EconomyHook.parseAmount(eingabe);
        // The upper bound keeps the cast below from quietly saturating at Long.MAX_VALUE.
        if (betrag <= 0 || betrag >= Long.MAX_VALUE) {
            return 0L;
        }
        // Fractions are dropped, not rounded: "1,50" becomes 1.5 and then 1.
        return (long) Math.floor(betrag);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments give "", which the second switch maps to opening the main menu.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // "level" ist doppelbelegt (Setz-Form mit Argumenten) und muss deshalb vor dem Switch gefangen werden.
        if (sub.equals("level") && args.length > 1) {
            return setLevel(sender, args);
        }

        // Subcommands in this switch may come from the console, so each one checks its own
        // permission instead of skshards.use.
        switch (sub) {
            case "reload" -> {
                if (!darf(sender, "skshards.admin")) return true;
                plugin.reload();
                plugin.tell(sender, "reloaded",
                        plugin.werte(null, Map.of("count", String.valueOf(plugin.categories().size()))));
                return true;
            }
            case "give", "take", "set" -> {
                return admin(sender, sub, args);
            }
            case "booster" -> {
                return booster(sender, args);
            }
            case "bal", "balance" -> {
                return balance(sender, args);
            }
            case "top" -> {
                return top(sender);
            }
            default -> { /* nur Spieler unter dem Rest */ }
        }

        // Everything below needs an in-game player who holds skshards.use.
        if (!(sender instanceof Player player)) {
            plugin.tell(sender, "players-only");
            return true;
        }
        if (!darf(player, "skshards.use")) return true;

        switch (sub) {
            case "" -> new ShardsMenu(player, plugin).open();
            case "pay" -> pay(player, args);
            // A bare "level" with no further argument ends up here, because the set form was
            // caught above. It needs skshards.upgrade in addition to skshards.use, and also needs
            // levels to be enabled.
            case "upgrade", "level" -> {
                if (!darf(player, "skshards.upgrade")) return true;
                if (!plugin.levelsEnabled()) {
                    plugin.refuse(player, "level-disabled", plugin.werte(player, Map.of()));
                    return true;
                }
                new UpgradeMenu(player, plugin).open();
            }
            // Arguments after "shop" are passed on as they are. For a bare "/shards shop",
            // copyOfRange(args, 1, 1) yields an empty array.
            case "shop" -> plugin.shopCommand().oeffne(player, Arrays.copyOfRange(args, 1, args.length), "shards");
            default -> usage(player);
        }
        return true;
    }

    private void usage(CommandSender to) {
        // A player gets their own values in the placeholders, while the console gets values
        // without a player. Admins receive the extra admin usage block.
        plugin.tell(to, "usage", plugin.werte(to instanceof Player p ? p : null, Map.of()));
        if (to.hasPermission("skshards.admin")) {
            plugin.tell(to, "usage-admin", plugin.werte(null, Map.of()));
        }
    }

    /** {@code /shards level set <Spieler> <Stufe>} setzt die gekaufte Stufe unmittelbar, ohne etwas zu zahlen. */
    private boolean setLevel(CommandSender sender, String[] args) {
        // Expects exactly ["level", "set", <player>, <level>], for example "/shards level set Alex
        // 3". Any other shape gets the usage message.
        if (!darf(sender, "skshards.admin")) return true;
        if (args.length != 4 || !args[1].equalsIgnoreCase("set")) {
            plugin.tell(sender, "level-set-usage");
            return true;
        }
        int stufe;
        try {
            stufe = Integer.parseInt(args[3]);
        } catch (NumberFormatException e) {
            // A non-number becomes -1, so it falls into the same range message as an out-of-range
            // level.
            stufe = -1;
        }
        // Valid levels run from 0 to maxLevel inclusive.
        if (stufe < 0 || stufe > plugin.maxLevel()) {
            plugin.tell(sender, "level-set-invalid", Map.of("max", String.valueOf(plugin.maxLevel())));
            return true;
        }

        ShardsPlugin.Target ziel = plugin.lookup(args[2]);
        if (ziel == null) {
            plugin.tell(sender, "unknown-player", plugin.werte(null, Map.of("player", args[2])));
            return true;
        }
        // The UUID and name pair is recorded before the level is written, then the store is saved.
        plugin.store().remember(ziel.uuid(), ziel.name());
        plugin.store().setLevel(ziel.uuid(), stufe);
        plugin.store().save(false, false);
        plugin.tell(sender, "level-set", Map.of("player", ziel.name(), "level", String.valueOf(stufe)));
        return true;
    }

    private boolean darf(CommandSender sender, String node) {
        // An empty node always passes. On refusal the sender is told here, so callers only need to
        // return.
        if (node.isEmpty() || sender.hasPermission(node)) return true;
        plugin.tell(sender, "no-permission", plugin.werte(null, Map.of()));
        return false;
    }

    /** {@code /shards bal} nennt den eigenen Stand; mit einem Namen den eines Spielers und braucht {@code skshards.balance.others}. */
    private boolean balance(CommandSender sender, String[] args) {
        // Without a name the sender's own balance is shown, which only works for players. The
        // booster line appears only while boosterLeft is above zero.
        if (args.length < 2) {
            if (!(sender instanceof Player player)) {
                plugin.tell(sender, "players-only");
                return true;
            }
            plugin.tell(player, "balance", plugin.werte(player, Map.of()));
            if (plugin.levelsEnabled()) {
                plugin.tell(player, "level", plugin.werte(player, Map.of()));
            }
            long restzeit = plugin.store().boosterLeft(player.getUniqueId());
            if (restzeit > 0L) {
                plugin.tell(player, "booster-active", plugin.werte(player, Map.of(
                        "multiplier", ShardsPlugin.trim(plugin.store().booster(player.getUniqueId())),
                        "time", ShardsPlugin.duration(restzeit))));
            }
            return true;
        }

        // Looking up someone else needs skshards.balance.others. The reply uses the stored balance
        // and level, so offline players found by lookup work too.
        if (!darf(sender, "skshards.balance.others")) return true;
        ShardsPlugin.Target ziel = plugin.lookup(args[1]);
        if (ziel == null) {
            plugin.tell(sender, "unknown-player", plugin.werte(null, Map.of("player", args[1])));
            return true;
        }
        plugin.tell(sender, "balance-other", plugin.werte(null, Map.of(
                "player", ziel.name(),
                "shards", EconomyHook.formatExact(plugin.store().balance(ziel.uuid())),
                "level", String.valueOf(plugin.store().level(ziel.uuid())))));
        return true;
    }

    private void pay(Player sender, String[] args) {
        // Needs skshards.pay on top of the skshards.use that onCommand already checked. The form
        // is "pay <player> <amount>".
        if (!darf(sender, "skshards.pay")) return;
        if (args.length < 3) {
            usage(sender);
            return;
        }
        ShardsPlugin.Target ziel = plugin.lookup(args[1]);
        if (ziel == null) {
            plugin.refuse(sender, "unknown-player", plugin.werte(sender, Map.of("player", args[1])));
            return;
        }
        long betrag = parseAmount(args[2]);
        if (betrag <= 0) {
            plugin.refuse(sender, "invalid-amount", plugin.werte(sender, Map.of("input", args[2])));
            return;
        }
        // The transfer itself, including any balance check, happens in plugin.pay.
        plugin.pay(sender, ziel, betrag);
    }

    /**
     * Form is "<give|take|set> <player> <amount>". The action string arrives already lowercased
     * from onCommand.
     */
    private boolean admin(CommandSender sender, String aktion, String[] args) {
        if (!darf(sender, "skshards.admin")) return true;
        if (args.length < 3) {
            usage(sender);
            return true;
        }
        ShardsPlugin.Target ziel = plugin.lookup(args[1]);
        if (ziel == null) {
            plugin.tell(sender, "unknown-player", plugin.werte(null, Map.of("player", args[1])));
            return true;
        }
        long betrag = parseAmount(args[2]);
        // Zero is accepted only for set with the literal "0". So "/shards set Alex 0" passes, but
        // "give Alex 0" and "set Alex 0,0" are rejected, because "0,0" parses to 0 without being
        // the literal.
        if (betrag <= 0 && !(aktion.equals("set") && args[2].trim().equals("0"))) {
            plugin.tell(sender, "invalid-amount", plugin.werte(null, Map.of("input", args[2])));
            return true;
        }

        // For take, the result is clamped at 0. With a balance of 50, "take 80" sets 0 and reports
        // 0. For give, the value returned by add is reported as the new balance.
        long ergebnis = switch (aktion) {
            case "give" -> plugin.store().add(ziel.uuid(), betrag);
            case "take" -> plugin.store().set(ziel.uuid(),
                    Math.max(0L, plugin.store().balance(ziel.uuid()) - betrag));
            default -> plugin.store().set(ziel.uuid(), betrag);
        };
        // The name is remembered and the store saved only after the change has been applied.
        plugin.store().remember(ziel.uuid(), ziel.name());
        plugin.store().save(false, false);

        Map<String, String> werte = plugin.werte(null, Map.of(
                "player", ziel.name(),
                "amount", EconomyHook.formatExact(betrag),
                "shards", EconomyHook.formatExact(ergebnis)));
        plugin.tell(sender, aktion.equals("give") ? "given" : aktion.equals("take") ? "taken" : "set", werte);

        // Only give notifies the target, and only when the target is online and is not the sender.
        // The message runs through Scheduler.atEntity on the target player.
        Player online = Bukkit.getPlayer(ziel.uuid());
        if (online != null && aktion.equals("give") && !online.equals(sender)) {
            Scheduler.atEntity(plugin, online, () -> plugin.tell(online, "received-admin", werte));
        }
        return true;
    }

    /** {@code /shards booster <Spieler> <Stunden> <Faktor>} — vergibt einen befristeten Booster. */
    private boolean booster(CommandSender sender, String[] args) {
        // Checks run in order: permission, argument count, player lookup, booster switch, then
        // numbers. An unknown player is therefore reported even when boosters are disabled.
        if (!darf(sender, "skshards.admin")) return true;
        if (args.length < 4) {
            usage(sender);
            return true;
        }
        ShardsPlugin.Target ziel = plugin.lookup(args[1]);
        if (ziel == null) {
            plugin.tell(sender, "unknown-player", plugin.werte(null, Map.of("player", args[1])));
            return true;
        }
        if (!plugin.boosterEnabled()) {
            plugin.tell(sender, "booster-disabled", plugin.werte(null, Map.of()));
            return true;
        }
        double stunden = kommazahl(args[2]);
        double multiplikator = kommazahl(args[3]);
        // The factor must be strictly above 1.0 and at most boosterMax. Hours must be above 0 and
        // at most boosterMaxHours. For example "booster Alex 1,5 2" gives a factor of 2 for 1.5
        // hours.
        if (multiplikator <= 1.0 || multiplikator > plugin.boosterMax()
                || stunden <= 0.0 || stunden > plugin.boosterMaxHours()) {
            plugin.tell(sender, "invalid-amount", plugin.werte(null, Map.of("input", args[2] + " " + args[3])));
            return true;
        }
        plugin.booster(sender, ziel, multiplikator, stunden);
        return true;
    }

    /** Liest eine Zahl mit {@code .} oder {@code ,} als Dezimaltrennzeichen. */
    private static double kommazahl(String eingabe) {
        try {
            // Every comma is replaced, so "1,5" parses as 1.5. Unparsable input returns -1, which
            // fails every range check in booster.
            return Double.parseDouble(eingabe.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private boolean top(CommandSender sender) {
        List<ShardsStore.Rank> rangliste = plugin.store().top();
        if (rangliste.isEmpty()) {
            plugin.tell(sender, "top-empty", plugin.werte(null, Map.of()));
            return true;
        }
        plugin.tell(sender, "top-header", plugin.werte(null, Map.of()));
        // At most the first ten entries of store.top() are printed, with 1-based positions.
        int grenze = Math.min(10, rangliste.size());
        for (int i = 0; i < grenze; i++) {
            ShardsStore.Rank eintrag = rangliste.get(i);
            plugin.message(sender, "top-line", plugin.werte(null, Map.of(
                    "position", String.valueOf(i + 1),
                    "player", eintrag.name(),
                    "shards", EconomyHook.formatExact(eintrag.shards()),
                    "level", String.valueOf(eintrag.level()))));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> vorschlaege = new ArrayList<>();
        // For the first argument, the base subcommands are offered to everyone and the rest are
        // filtered by permission.
        if (args.length == 1) {
            fuegeAn(vorschlaege, args[0], "pay", "bal", "top");
            if (sender.hasPermission("skshards.upgrade")) fuegeAn(vorschlaege, args[0], "upgrade");
            if (sender.hasPermission("skshards.shop")) fuegeAn(vorschlaege, args[0], "shop");
            if (sender.hasPermission("skshards.admin")) {
                fuegeAn(vorschlaege, args[0], "give", "take", "set", "booster", "level", "reload");
            }
            return vorschlaege;
        }
        // Completes "level set <player> <level>" step by step, offering 0 and maxLevel as the
        // bounds of the level.
        if (args.length >= 2 && args[0].equalsIgnoreCase("level")) {
            if (!sender.hasPermission("skshards.admin")) return vorschlaege;
            if (args.length == 2) {
                fuegeAn(vorschlaege, args[1], "set");
            } else if (args[1].equalsIgnoreCase("set") && args.length == 3) {
                vorschlaege.addAll(Players.visibleNames(sender, args[2]));
            } else if (args[1].equalsIgnoreCase("set") && args.length == 4) {
                fuegeAn(vorschlaege, args[3], "0", String.valueOf(plugin.maxLevel()));
            }
            return vorschlaege;
        }
        // For every other subcommand except top and reload, the second argument completes to
        // visible player names. Later arguments get no suggestions.
        if (args.length == 2 && !args[0].equalsIgnoreCase("top") && !args[0].equalsIgnoreCase("reload")) {
            vorschlaege.addAll(Players.visibleNames(sender, args[1]));
            return vorschlaege;
        }
        return vorschlaege;
    }

    private static void fuegeAn(List<String> liste, String eingabe, String... kandidaten) {
        // The prefix match ignores case, but each candidate is added in its own spelling. An empty
        // input matches every candidate.
        String teil = eingabe.toLowerCase(Locale.ROOT);
        for (String kandidat : kandidaten) {
            if (kandidat.toLowerCase(Locale.ROOT).startsWith(teil)) {
                liste.add(kandidat);
            }
        }
    }
}
