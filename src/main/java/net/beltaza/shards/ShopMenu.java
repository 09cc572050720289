/*
 * Shows the shop's category chest with one icon per category and an optional back button, and
 * sends clicks either to a category page or out of the shop. The return key given at opening
 * selects the shop.returns section that defines the back button's slot, look and command, and it
 * is passed on to category pages so they can offer the same way back. openFor decides whether this
 * chest is needed at all, and build is the shared item factory for names, lore, hidden tooltips
 * and glow.
 */
package net.beltaza.shards;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.beltaza.shards.lib.gui.Menu;
import net.beltaza.shards.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ShopMenu extends Menu {

    private final ShardsPlugin plugin;

    /**
     * The key of the return defined under shop.returns that the back button
     * leads to (empty = no back button).
     */
    private final String returnKey;

    public ShopMenu(Player viewer, ShardsPlugin plugin, String returnKey) {
        super(viewer);
        this.plugin = plugin;
        // A null key is turned into the empty string, so the later isEmpty checks need no null
        // guard.
        this.returnKey = returnKey != null ? returnKey : "";
    }

    String returnKey() {
        return returnKey;
    }

    /**
     * Opens the right chest: the categories if there are several, otherwise
     * straight the one category page, carrying the return key along.
     */
    static void openFor(Player player, ShardsPlugin plugin, String returnKey) {
        List<ShopCategory> categories = plugin.categories();
        // Exactly one category skips this overview and opens that category's page directly; with
        // zero or several categories the overview chest opens, which for zero holds at most the
        // back button.
        if (categories.size() == 1) {
            new ShopCategoryMenu(player, plugin, categories.get(0), returnKey).open();
        } else {
            new ShopMenu(player, plugin, returnKey).open();
        }
    }

    /**
     * Leaves the shop via the configured return: closes the chest, runs the
     * configured command as the player (empty = simply close the chest).
     */
    static void leave(Player player, ShardsPlugin plugin, String returnKey) {
        // A null or empty key gives no section, and so does an unknown key, because
        // getConfigurationSection returns null for a missing path.
        ConfigurationSection button = returnKey == null || returnKey.isEmpty()
                ? null
                : plugin.config().yaml().getConfigurationSection("shop.returns." + returnKey);
        // The chest is closed whether or not a command follows, so an empty or unknown return
        // still leaves the shop.
        player.closeInventory();
        String command = button == null ? null : button.getString("command", "");
        if (command != null && !command.isEmpty()) {
            Bukkit.dispatchCommand(player, command);
        }
    }

    @Override
    public void open() {
        super.open();
        plugin.sounds().play(viewer, "menu-open");
    }

    @Override
    protected String title() {
        return Text.apply(plugin.config().yaml().getString("shop.menu.title", "Shop"), values());
    }

    @Override
    protected int rows() {
        // Clamped to the chest range of 1 to 6 rows; e.g. 8 becomes 6 and 0 becomes 1.
        return Math.max(1, Math.min(6, plugin.config().yaml().getInt("shop.menu.rows", 3)));
    }

    private Map<String, String> values() {
        return plugin.werte(viewer, Map.of(
                "player", viewer.getName()
        ));
    }

    @Override
    protected void draw() {
        // Clearing first keeps icons from an earlier draw from lingering in slots that are no
        // longer used.
        getInventory().clear();
        Map<String, String> values = values();

        for (ShopCategory category : plugin.categories()) {
            // Categories whose slot lies outside the chest are skipped; with 3 rows there are 27
            // slots, so slot 27 or -1 is not drawn.
            if (category.slot() < 0 || category.slot() >= rows() * 9) {
                continue;
            }
            List<String> lore = new ArrayList<>();
            for (String line : plugin.config().yaml().getStringList("shop.category-lore")) {
                // A lore line that is exactly %description% is replaced by all of the category's
                // description lines; every other line is copied unchanged and gets its
                // placeholders filled in build.
                if (line.equals("%description%")) {
                    lore.addAll(category.description());
                } else {
                    lore.add(line);
                }
            }
            getInventory().setItem(category.slot(), build(
                    category.icon(), category.name(), lore, values, category.buttonGlow()));
        }

        // The back button, if a return is configured.
        ConfigurationSection back = returnSection();
        if (back != null) {
            // -1 marks a missing slot; a slot outside the chest means no back button is drawn.
            int slot = back.getInt("slot", -1);
            if (slot >= 0 && slot < rows() * 9) {
                // An unknown material name falls back to the red glass pane.
                Material material = Material.matchMaterial(back.getString("material", "RED_STAINED_GLASS_PANE"));
                getInventory().setItem(slot, build(
                        material == null ? Material.RED_STAINED_GLASS_PANE : material,
                        back.getString("name", "&#FF2121&lBACK"),
                        back.getStringList("lore"), values));
            }
        }
    }

    /** The configured back button - or none (empty key / unknown). */
    private ConfigurationSection returnSection() {
        if (returnKey.isEmpty()) {
            return null;
        }
        return plugin.config().yaml().getConfigurationSection("shop.returns." + returnKey);
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        if (!clickedTopInventory(event)) {
            return;
        }
        ConfigurationSection back = returnSection();
        // The back button is checked before the category lookup, so it wins when it shares a slot
        // with a category.
        if (back != null && event.getSlot() == back.getInt("slot", -1)) {
            // The back button closes the chest and, if one is set, runs its
            // command as the player.
            String command = back.getString("command", "");
            viewer.closeInventory();
            if (command != null && !command.isEmpty()) {
                Bukkit.dispatchCommand(viewer, command);
            }
            return;
        }
        // A slot without a category leaves the click without effect.
        ShopCategory category = plugin.categoryAt(event.getSlot());
        if (category != null) {
            new ShopCategoryMenu(viewer, plugin, category, returnKey).open();
        }
    }

    /**
     * Builds an item with a colored name and lore.
     */
    static ItemStack build(Material material, String name, List<String> lore, Map<String, String> values) {
        return build(material, name, lore, values, false);
    }

    static ItemStack build(Material material, String name, List<String> lore,
                           Map<String, String> values, boolean glow) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Some materials yield no item meta; such an item is returned without name or lore.
        if (meta == null) {
            return item;
        }
        meta.setDisplayName(Text.item(Text.apply(name, values)));
        meta.setLore(Text.lore(Text.apply(lore, values)));
        // Hiding enchantments keeps the enchantment added for glow out of the tooltip.
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        if (glow) {
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        }
        item.setItemMeta(meta);
        return item;
    }
}
