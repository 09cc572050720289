/*
 * Keeps per-player data in step with joins and quits. On join, at MONITOR priority, the store
 * records the player's UUID with their current name. On quit, the plugin's runtime state for that
 * UUID is dropped, along with the countdown entry and the zone tracking.
 */
package net.beltaza.shards;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Merkt sich beim Betreten den aktuellen Namen eines Spielers und räumt beim Verlassen seine Laufzeitdaten auf. */
public final class ShardsListener implements Listener {

    private final ShardsPlugin plugin;

    public ShardsListener(ShardsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        plugin.store().remember(event.getPlayer().getUniqueId(), event.getPlayer().getName());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.forget(event.getPlayer().getUniqueId());
        // The countdown may not exist, so it is checked on every quit.
        if (plugin.countdown() != null) {
            plugin.countdown().vergessen(event.getPlayer());
        }
        plugin.zoneVergessen(event.getPlayer().getUniqueId());
    }
}
