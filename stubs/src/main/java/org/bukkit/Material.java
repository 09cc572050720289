// Stand-in of the Paper API (org.bukkit.Material): the materials the plug-in and its bundled files use.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, PAPER, PLAYER_HEAD, GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE,
    LIME_STAINED_GLASS_PANE, ARROW, SPECTRAL_ARROW, COMPASS, OAK_SIGN, SUNFLOWER, EMERALD, EXPERIENCE_BOTTLE,
    NETHER_STAR, CHEST, BARRIER, TRIPWIRE_HOOK, NAME_TAG, DIAMOND, GOLD_INGOT, BLAZE_POWDER, FIREWORK_ROCKET,
    BOOK, CLOCK, AMETHYST_SHARD, BEACON, ENDER_CHEST;

    public boolean isAir() {
        return this == AIR;
    }

    /** The material of a name such as "paper", "PAPER" or "minecraft:paper"; null when unknown. */
    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String key = name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("[ -]", "_");
        for (Material material : values()) {
            if (material.name().equals(key)) {
                return material;
            }
        }
        return null;
    }
}
