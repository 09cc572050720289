// Stand-in of the Paper API (org.bukkit.entity.Player).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;

public interface Player extends HumanEntity, OfflinePlayer {
    boolean performCommand(String command);

    void playSound(Location location, String sound, float volume, float pitch);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void sendActionBar(String message);

    boolean canSee(Player player);
}
