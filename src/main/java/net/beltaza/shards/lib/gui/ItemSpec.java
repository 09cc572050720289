/*
 * One configured menu item: material, name and lore, built into an ItemStack with its
 * placeholders filled.
 */
package net.beltaza.shards.lib.gui;

import java.util.List;
import java.util.Map;

import net.beltaza.shards.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Holds one menu item's material, raw name and raw lore. Build fills the %key% placeholders
 * through Text.apply, turns the colour codes into section signs and puts both on a fresh stack;
 * the no-argument build leaves every placeholder as written.
 */
public final class ItemSpec {

    private final Material material;
    private final String name;
    private final List<String> lore;

    ItemSpec(Material material, String name, List<String> lore) {
        this.material = material;
        this.name = name;
        this.lore = lore;
    }

    public ItemStack build() {
        return build(Map.of());
    }

    public ItemStack build(Map<String, String> values) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        // A material with no meta, such as air, keeps a bare stack without name or lore.
        if (meta != null) {
            meta.setDisplayName(Text.item(Text.apply(name, values)));
            meta.setLore(Text.lore(Text.apply(lore, values)));
            stack.setItemMeta(meta);
        }
        return stack;
    }
}
