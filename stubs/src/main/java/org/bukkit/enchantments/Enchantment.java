// Stand-in of the Paper API (org.bukkit.enchantments.Enchantment).
package org.bukkit.enchantments;

public abstract class Enchantment {
    /**
     * This stub defines only UNBREAKING, where Bukkit defines every vanilla enchantment as a
     * constant.
     */
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking") { };

    private final String key;

    protected Enchantment(String key) {
        this.key = key;
    }

    @Override
    public String toString() { return key; }
}
