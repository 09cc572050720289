// Stand-in of the Paper API (org.bukkit.event.player.PlayerInteractEvent): only its type and player are used.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerInteractEvent extends PlayerEvent {
    public PlayerInteractEvent(Player who) {
        super(who);
    }
}
