// Stand-in of the Paper API (org.bukkit.event.player.PlayerItemHeldEvent): only its type and player are used.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerItemHeldEvent extends PlayerEvent {
    public PlayerItemHeldEvent(Player who) {
        super(who);
    }
}
