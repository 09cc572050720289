// Stand-in of the Paper API (org.bukkit.event.player.PlayerInteractEntityEvent): only its type and player are used.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerInteractEntityEvent extends PlayerEvent {
    public PlayerInteractEntityEvent(Player who) {
        super(who);
    }
}
