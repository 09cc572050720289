// Stand-in of the Paper API (org.bukkit.inventory.ItemFlag).
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS, HIDE_ATTRIBUTES, HIDE_ADDITIONAL_TOOLTIP
}
