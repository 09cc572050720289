/*
 * Exposes the plugin's data as PlaceholderAPI placeholders under the identifier skshards,
 * registered through the static register factory. onRequest lowercases the key and returns ""
 * while no store is available. It first answers the global keys currency and players, then
 * top_<rank>_<field> keys, and finally per-player keys that need a player. Any unknown key yields
 * "".
 */
package net.beltaza.shards;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.beltaza.shards.lib.economy.EconomyHook;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** Stellt Kontostand, Stufe und Bestenliste als PlaceholderAPI-Platzhalter bereit. */
final class ShardsPlaceholders extends PlaceholderExpansion {

    private final ShardsPlugin plugin;

    private ShardsPlaceholders(ShardsPlugin plugin) {
        this.plugin = plugin;
    }

    /** @return ob die Erweiterung angemeldet wurde */
    static boolean register(ShardsPlugin plugin) {
        // Returns the result of PlaceholderAPI's own register call.
        return new ShardsPlaceholders(plugin).register();
    }

    @Override public String getIdentifier() { return "skshards"; }
    @Override public String getAuthor() { return "Acme Dev"; }
    /**
     * The version is read from the plugin description.
     */
    @Override public String getVersion() { return plugin.getDescription().getVersion(); }
    /** Überlebt {@code /papi reload}, statt danach still zu verstummen. */
    @Override public boolean persist() { return true; }

    @Override
    public String onRequest(OfflinePlayer player, String request) {
        String p = request.toLowerCase(Locale.ROOT);
        ShardsStore store = plugin.store();
        if (store == null) return "";

        switch (p) {
            case "currency":  return plugin.currencyName();
            case "players":   return String.valueOf(store.size());
        }

        // top_<Rang>_<Feld>: das Feld ist der letzte Teil, alles dazwischen der Rang.
        String top = top(store, p);
        // null means the key is not a leaderboard key or has an unknown field. Such a key falls
        // through and ends in the default "" below.
        if (top != null) return top;

        // The per-player values come from the store by UUID, so offline players work. Only rate
        // and away depend on the player being online, and away is false when they are offline.
        if (player == null) return "";
        UUID id = player.getUniqueId();
        long shards = store.balance(id);
        int level = store.level(id);
        return switch (p) {
            case "shards"      -> EconomyHook.formatExact(shards);
            case "shards_raw"  -> String.valueOf(shards);
            case "shards_short" -> EconomyHook.format(shards);
            case "level"       -> String.valueOf(level);
            case "next_price"  -> EconomyHook.formatExact(plugin.levelCost(level));
            case "position"    -> String.valueOf(store.position(id));
            case "booster"      -> ShardsPlugin.trim(store.booster(id));
            case "booster_time" -> ShardsPlugin.duration(store.boosterLeft(id));
            // Die aktuelle Rate: nur anzeigbar, wenn der Spieler online ist.
            case "rate" -> {
                Player online = Bukkit.getPlayer(id);
                yield online == null ? "0" : EconomyHook.formatExact(plugin.fullRate(online));
            }
            case "away"        -> {
                Player online = Bukkit.getPlayer(id);
                yield String.valueOf(online != null && plugin.activity().away(online));
            }
            default            -> "";
        };
    }

    private String top(ShardsStore store, String p) {
        if (!p.startsWith("top_")) return null;
        // "top_" has its underscore at index 3, so a key with no further underscore, such as
        // "top_5", gives cut 3 and is rejected. For "top_2_name", cut is 5, the rank is "2" and
        // the field is "name".
        int cut = p.lastIndexOf('_');
        if (cut <= 3) return null;
        String field = p.substring(cut + 1);
        int rank;
        try {
            rank = Integer.parseInt(p.substring(4, cut));
        } catch (NumberFormatException e) {
            return null;
        }
        List<ShardsStore.Rank> top = store.top();
        // A rank outside the list returns "" rather than null, so unfilled places show as empty.
        if (rank < 1 || rank > top.size()) return "";
        ShardsStore.Rank entry = top.get(rank - 1);
        return switch (field) {
            case "name"            -> entry.name();
            case "value"           -> EconomyHook.formatExact(entry.shards());
            case "raw"             -> String.valueOf(entry.shards());
            case "level"           -> String.valueOf(entry.level());
            default                -> null;
        };
    }
}
