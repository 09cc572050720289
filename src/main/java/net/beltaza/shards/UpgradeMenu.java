/*
 * Shows the level-upgrade chest, whose layout, slots and click actions all come from the upgrade
 * MenuConfig, and fills its placeholders with the viewer's price, next rate and missing amount.
 * Drawing renders the configured layout and then, once the stored level reaches the maximum,
 * overwrites the upgrade slots with the maxed item. Clicks are dispatched by the action name bound
 * to the clicked slot; only the upgrade action changes state, through the plugin, and the chest is
 * redrawn when it succeeds.
 */
package net.beltaza.shards;

import java.util.HashMap;
import java.util.Map;

import net.beltaza.shards.lib.economy.EconomyHook;
import net.beltaza.shards.lib.gui.ItemSpec;
import net.beltaza.shards.lib.gui.Menu;
import net.beltaza.shards.lib.gui.MenuConfig;
import net.beltaza.shards.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public final class UpgradeMenu extends Menu {

    private final ShardsPlugin plugin;
    private final MenuConfig config;

    public UpgradeMenu(Player viewer, ShardsPlugin plugin) {
        super(viewer);
        this.plugin = plugin;
        // The config is fetched once, so this menu keeps the same layout for as long as it exists.
        this.config = plugin.upgradeMenuConfig();
    }

    @Override
    public void open() {
        super.open();
        plugin.sounds().play(viewer, "menu-open");
    }

    @Override
    protected String title() {
        return Text.apply(config.title(), values());
    }

    @Override
    protected int rows() {
        return config.rows();
    }

    private Map<String, String> values() {
        // Recomputed on every call, so title and draw each read the current level and balance.
        int currentLevel = plugin.store().level(viewer.getUniqueId());
        long price = plugin.levelCost(currentLevel);
        long balance = plugin.store().balance(viewer.getUniqueId());
        Map<String, String> values = new HashMap<>();
        values.put("player", viewer.getName());
        values.put("price", plugin.levelPaidWithShards() ? EconomyHook.formatExact(price) : EconomyHook.format(price));
        values.put("next_rate", EconomyHook.formatExact(plugin.rateAtLevel(viewer, currentLevel + 1)));
        values.put("missing", EconomyHook.formatExact(
                plugin.levelPaidWithShards() ? Math.max(0L, price - balance) : 0.0));
        return plugin.werte(viewer, values);
    }

    @Override
    protected void draw() {
        Map<String, String> values = values();
        config.render(getInventory(), values);
        // At the maximum level a special item replaces the upgrade item in its own slots.
        if (plugin.store().level(viewer.getUniqueId()) >= plugin.maxLevel()) {
            zeichneStattdessen("upgrade", "maxed", values);
        }
    }

    /** Draws the given item in all slots of the given action instead (empty when the item is missing). */
    private void zeichneStattdessen(String action, String specificItem, Map<String, String> values) {
        ItemSpec spec = config.item(specificItem);
        for (int slot : config.slotsOfAction(action)) {
            // Slots outside the inventory are ignored instead of failing setItem.
            if (slot < 0 || slot >= getInventory().getSize()) {
                continue;
            }
            if (spec == null) {
                // Without a maxed item the upgrade slots are left empty rather than showing the
                // upgrade item.
                getInventory().setItem(slot, null);
                continue;
            }
            ItemStack stack = spec.build(values);
            // An air stack is stored as null, i.e. an empty slot.
            getInventory().setItem(slot, stack.getType().isAir() ? null : stack);
        }
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        if (!clickedTopInventory(event)) {
            return;
        }
        switch (config.actionAt(event.getSlot())) {
            // The null case is needed because a switch on a null string would otherwise throw; a
            // slot with no action does nothing.
            case null -> {}
            case "upgrade" -> {
                // At the maximum level the menu is only redrawn.
                if (plugin.store().level(viewer.getUniqueId()) >= plugin.maxLevel()) {
                    refresh();
                    return;
                }
                // The chest is refreshed only when the upgrade reports success; a failed upgrade
                // leaves it as it is.
                if (plugin.upgrade(viewer)) {
                    refresh();
                }
            }
            case "refresh" -> {
                refresh();
                plugin.sounds().play(viewer, "click");
            }
            case "back" -> new ShardsMenu(viewer, plugin).open();
            case "close" -> viewer.closeInventory();
            default -> {
            }
        }
    }
}
