// Stand-in of the Paper API (org.bukkit.event.player.PlayerDropItemEvent): only its type and player are used.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerDropItemEvent extends PlayerEvent {
    public PlayerDropItemEvent(Player who) {
        super(who);
    }
}
