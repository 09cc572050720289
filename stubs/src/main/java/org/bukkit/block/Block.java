// Stand-in of the Paper API (org.bukkit.block.Block).
package org.bukkit.block;

public interface Block {
    boolean isLiquid();
}
