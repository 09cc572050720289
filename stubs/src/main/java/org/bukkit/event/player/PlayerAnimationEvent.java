// Stand-in of the Paper API (org.bukkit.event.player.PlayerAnimationEvent): only its type and player are used.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerAnimationEvent extends PlayerEvent {
    public PlayerAnimationEvent(Player who) {
        super(who);
    }
}
