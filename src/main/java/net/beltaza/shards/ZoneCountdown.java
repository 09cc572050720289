/*
 * Shows each player inside the zone how many seconds remain until the next shard, driven by a
 * repeating Scheduler timer with TAKT as delay and period. load reads the settings and stops any
 * running display when it is turned off; start must be called afterwards to begin ticking. Each
 * beat hands every online player to their own entity schedule, where the remaining time is rounded
 * up to whole seconds and text is only resent when that number changes. Boss bars and last shown
 * values are kept per player and dropped when the player is outside the zone, when forgotten, or
 * on stop.
 */
package net.beltaza.shards;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.shards.lib.platform.Scheduler;
import net.beltaza.shards.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

final class ZoneCountdown {

    private final ShardsPlugin plugin;

    private boolean an;
    private Art art = Art.ACTIONBAR;
    private String text = "";
    private long abstandMillis;

    private enum Art {
        ACTIONBAR, TITLE, BOSSBAR, CHAT, AUS;

        static Art lesen(String wert) {
            if (wert == null) return ACTIONBAR;
            return switch (wert.trim().toLowerCase(Locale.ROOT)) {
                case "title" -> TITLE;
                case "bossbar" -> BOSSBAR;
                case "chat" -> CHAT;
                case "none", "off", "aus" -> AUS;
                default -> ACTIONBAR;
            };
        }
    }

    private final Map<UUID, BossBar> leisten = new ConcurrentHashMap<>();
    private static final long TAKT = 5L;

    private final Map<UUID, Long> zuletzt = new ConcurrentHashMap<>();
    private Scheduler.Task task;

    ZoneCountdown(ShardsPlugin plugin) {
        this.plugin = plugin;
    }

    void load(ConfigurationSection section, long intervalSeconds) {
        // At least one second, stored in milliseconds: 0 becomes 1000, 30 becomes 30000; it scales
        // the bar and fills %interval%.
        this.abstandMillis = Math.max(1, intervalSeconds) * 1000L;
        ConfigurationSection c = section == null ? null : section.getConfigurationSection("countdown");
        this.an = c != null && c.getBoolean("enabled", false);
        // A missing section or an unknown display name both give ACTIONBAR.
        this.art = Art.lesen(c == null ? null : c.getString("display", "actionbar"));
        this.text = c == null ? "" : c.getString("text", "&7Next shard in &f%seconds%s");
        // Turning the countdown off takes effect at once, but turning it on does not start the
        // timer; start must follow.
        if (!an || art == Art.AUS) {
            stop();
        }
    }

    void start() {
        // Stopping first means repeated start calls never leave two timers running.
        stop();
        // An empty text also keeps the timer from starting, since there would be nothing to show.
        if (!an || art == Art.AUS || text == null || text.isEmpty()) {
            return;
        }
        task = Scheduler.timer(plugin, this::zeichnen, TAKT, TAKT);
    }

    void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Removing bars and clearing remembered values means the next start resends every text
        // from scratch.
        alleLeistenWeg();
    }

    /** Forgets the last shown value for the player and removes their boss bar. */
    void vergessen(Player player) {
        zuletzt.remove(player.getUniqueId());
        BossBar leiste = leisten.remove(player.getUniqueId());
        if (leiste != null) {
            leiste.removeAll();
        }
    }

    private void alleLeistenWeg() {
        for (BossBar leiste : leisten.values()) {
            leiste.removeAll();
        }
        leisten.clear();
        zuletzt.clear();
    }

    private void zeichnen() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // The loop only schedules; all per-player work happens in anZeigen.
            Scheduler.atEntity(plugin, player, () -> anZeigen(player));
        }
    }

    private void anZeigen(Player player) {
        if (!player.isOnline()) return;
        if (!plugin.inZone(player)) {
            vergessen(player);
            return;
        }
        long restMillis = plugin.zoneRestMillis(player);
        // For example 1 ms and 1000 ms both show 1, 1001 ms shows 2, and only exactly 0 shows 0.
        long sekunden = (restMillis + 999L) / 1000L; // round up - never show 0s while it still ticks.

        Long gemerkt = zuletzt.get(player.getUniqueId());
        // The Long is unboxed for the comparison, so a value counts as new on first sight or
        // whenever the whole-second number changes.
        boolean neue = gemerkt == null || gemerkt != sekunden;

        // The bar is drawn every beat (it runs smoothly), the texts only on a new value.
        if (art == Art.BOSSBAR) {
            // balken only updates an existing bar; the bar itself is created by bossleiste on the
            // first new value.
            balken(player, restMillis);
        }
        if (!neue) return;
        zuletzt.put(player.getUniqueId(), sekunden);

        String zeile = Text.apply(text, Map.of(
                "seconds", String.valueOf(sekunden),
                "interval", String.valueOf(abstandMillis / 1000L)
        ));

        switch (art) {
            case ACTIONBAR -> Text.actionBar(player, zeile);
            // Fade-in 0, stay 25 and fade-out 0 ticks, so the subtitle lasts a little over a
            // second until the next value replaces it.
            case TITLE -> player.sendTitle("", Text.toLegacy(zeile), 0, 25, 0);
            case CHAT -> player.sendMessage(Text.toLegacy(zeile));
            case BOSSBAR -> bossleiste(player, zeile, sekunden);
            default -> { }
        }
    }

    private void balken(Player player, long restMillis) {
        BossBar leiste = leisten.get(player.getUniqueId());
        if (leiste == null) return;
        // Progress is the remaining share of the interval, clamped to 0..1; e.g. 12000 ms left of
        // 30000 gives 0.4.
        leiste.setProgress(Math.max(0.0, Math.min(1.0, restMillis / (double) abstandMillis)));
    }

    private void bossleiste(Player player, String zeile, long sekunden) {
        BossBar leiste = leisten.get(player.getUniqueId());
        if (leiste == null) {
            // A new bar is registered in leisten so vergessen and stop can later remove it from
            // the player.
            leiste = Bukkit.createBossBar(Text.toLegacy(zeile), BarColor.BLUE, BarStyle.SOLID);
            leiste.addPlayer(player);
            leisten.put(player.getUniqueId(), leiste);
        } else {
            leiste.setTitle(Text.toLegacy(zeile));
        }
    }
}
