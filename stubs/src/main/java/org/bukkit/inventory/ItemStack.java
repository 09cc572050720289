// Stand-in of the Paper API (org.bukkit.inventory.ItemStack): a material with a copied item meta.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack {
    private final Material type;
    private final int amount;
    private Meta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    /** A copy of the meta; null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta != null ? meta.clone() : type == Material.PLAYER_HEAD ? new Skull() : new Meta();
    }

    /**
     * This always returns true and keeps the meta for any material, where Paper returns false for
     * a meta that does not fit the item's type.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : (Meta) itemMeta.clone();
        return true;
    }

    private static class Meta implements ItemMeta {
        private String displayName;
        private List<String> lore;
        private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
        private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();

        @Override public String getDisplayName() { return displayName; }

        @Override public void setDisplayName(String name) { displayName = name; }

        @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }

        @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

        @Override public void addItemFlags(ItemFlag... add) { flags.addAll(List.of(add)); }

        @Override public Set<ItemFlag> getItemFlags() { return EnumSet.copyOf(flags); }

        @Override
        public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
            // ignoreLevelRestriction is ignored, and re-adding an enchantment at a new level
            // returns false; Paper refuses out-of-range levels when the flag is false and returns
            // true on any change.
            return enchants.put(enchantment, level) == null;
        }

        @Override public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }

        @Override
        public Meta clone() {
            try {
                Meta copy = (Meta) super.clone();
                copy.setLore(lore);
                copy.flags = getItemFlags();
                copy.enchants = getEnchants();
                return copy;
            } catch (CloneNotSupportedException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }

    private static final class Skull extends Meta implements SkullMeta {
        private OfflinePlayer owner;

        @Override public OfflinePlayer getOwningPlayer() { return owner; }

        @Override
        public boolean setOwningPlayer(OfflinePlayer owner) {
            this.owner = owner;
            return true;
        }

        @Override public Skull clone() { return (Skull) super.clone(); }
    }
}
