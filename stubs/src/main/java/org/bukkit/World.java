// Stand-in of the Paper API (org.bukkit.World).
package org.bukkit;

import org.bukkit.block.Block;

public interface World {
    String getName();

    Block getBlockAt(Location location);
}
