/*
 * Asks a player for one line in chat. The answer is kept out of the public chat and handed to the
 * callback on the player's own thread; a cancel word or the timeout hands null, and quitting drops
 * the question without an answer.
 */
package net.beltaza.shards;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.beltaza.shards.lib.platform.Scheduler;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Fragt einen Spieler im Chat nach einer Eingabe. */
public final class ChatPrompt implements Listener {

    /** Eine offene Frage: die Antwort und ihr Ablauf. */
    private static final class Frage {
        private final Consumer<String> antwort;
        private Scheduler.Task ablauf;

        private Frage(Consumer<String> antwort) {
            this.antwort = antwort;
        }
    }

    private final ShardsPlugin plugin;
    private final Map<UUID, Frage> offen = new ConcurrentHashMap<>();
    private volatile List<String> cancelWords = List.of("cancel");
    private volatile int timeoutSeconds = 30;

    public ChatPrompt(ShardsPlugin plugin) {
        this.plugin = plugin;
    }

    public void configure(List<String> cancelWords, int timeoutSeconds) {
        this.cancelWords = cancelWords.stream().map(w -> w.toLowerCase(Locale.ROOT)).toList();
        this.timeoutSeconds = Math.max(1, timeoutSeconds);
    }

    /** Hands the player's next chat line to the callback - null on a cancel word or the timeout. */
    public void ask(Player player, Consumer<String> callback) {
        Frage frage = new Frage(callback);
        long ticks = timeoutSeconds * 20L;
        frage.ablauf = Scheduler.timer(plugin, () -> {
            frage.ablauf.cancel();
            if (offen.remove(player.getUniqueId(), frage)) {
                Scheduler.atEntity(plugin, player, () -> frage.antwort.accept(null));
            }
        }, ticks, ticks);
        // Registered only once its timeout exists, so a chat line never meets a question without one.
        Frage vorher = offen.put(player.getUniqueId(), frage);
        if (vorher != null) {
            vorher.ablauf.cancel();
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        Frage frage = offen.remove(player.getUniqueId());
        if (frage == null) {
            return;
        }
        event.setCancelled(true);
        frage.ablauf.cancel();
        String zeile = event.getMessage().trim();
        String antwort = cancelWords.contains(zeile.toLowerCase(Locale.ROOT)) ? null : zeile;
        Scheduler.atEntity(plugin, player, () -> frage.antwort.accept(antwort));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Frage frage = offen.remove(event.getPlayer().getUniqueId());
        if (frage != null) {
            frage.ablauf.cancel();
        }
    }
}
