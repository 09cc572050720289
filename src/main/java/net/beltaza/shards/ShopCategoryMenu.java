/*
 * Draws one category's entries into an inventory with a per-entry state, price and lore, and
 * routes clicks to the plugin's buy and use calls. draw picks a state key per entry, takes the
 * status and lore from the category file first and the main config second, and fills placeholders.
 * onClick checks the back slot first, then the entry, then button, owned and buy handling,
 * redrawing after changes.
 */
package net.beltaza.shards;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.beltaza.shards.lib.economy.EconomyHook;
import net.beltaza.shards.lib.gui.Menu;
import net.beltaza.shards.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * An opened sub-shop: only what its file holds. Buying, button use and the owned check
 * go through the plugin; only the entry map is its own.
 */
public final class ShopCategoryMenu extends Menu {

    private final ShardsPlugin plugin;
    private final ShopCategory category;
    /**
     * Handed on by the back button when it leaves this page - "" when there is none.
     */
    private final String returnKey;

    public ShopCategoryMenu(Player viewer, ShardsPlugin plugin, ShopCategory category, String returnKey) {
        super(viewer);
        this.plugin = plugin;
        this.category = category;
        // Null becomes "", so leave and the main menu never receive null.
        this.returnKey = returnKey == null ? "" : returnKey;
    }

    @Override
    public void open() {
        super.open();
        plugin.sounds().play(viewer, "menu-open");
    }

    @Override
    protected String title() {
        return Text.apply(category.title(), plugin.werte(viewer, Map.of()));
    }

    @Override
    protected int rows() {
        return category.rows();
    }

    @Override
    protected void draw() {
        Inventory top = getInventory();
        top.clear();
        // Read once per draw, so every entry is compared against the same balance.
        long balance = plugin.store().balance(viewer.getUniqueId());

        for (ShopEntry e : category.entries()) {
            boolean owned = plugin.owns(viewer, e);
            // Buttons use their own state; otherwise owned comes first, then not-for-sale, then
            // price. Example: not owned, purchasable, balance 50, price 80 gives "too-expensive".
            String state = e.isButton()
                    ? e.state()
                    : owned ? "owned" : !e.purchasable() ? "info" : balance >= e.price() ? "affordable" : "too-expensive";
            // The own file speaks first - otherwise settings.yml serves every category.
            String statusText = category.status(state);
            if (statusText == null)
                statusText = plugin.config().yaml().getString("shop.status." + state, "");

            // A fresh map, so the per-entry keys can be added on top of the shared placeholders.
            Map<String, String> values = new HashMap<>(plugin.werte(viewer, Map.of()));
            values.put("player", viewer.getName());
            values.put("price", EconomyHook.formatExact(e.price()));
            // Clamped at 0: price 80 and balance 50 give 30, balance 100 gives 0.
            values.put("missing", EconomyHook.formatExact(Math.max(0L, e.price() - balance)));
            values.put("status", statusText == null ? "" : statusText);
            values.put("bought", EconomyHook.format(plugin.bought(e)));
            values.put("color", e.color());

            List<String> stateLore = category.lore(state);
            if (stateLore == null)
                stateLore = plugin.config().yaml().getStringList("shop.entry-lore." + state);
            List<String> lore = new ArrayList<>();
            // A line that is exactly %description% is replaced by all of the entry's description
            // lines; every other line is copied.
            for (String line : stateLore) {
                if (line.equals("%description%"))
                    lore.addAll(e.description());
                else
                    lore.add(line);
            }

            // The entry's own switch overrides the file rule.
            boolean enchanted = e.glow() != null ? e.glow() : category.glow();
            // The entry's own glow setting wins when set; otherwise the category's glow applies.
            top.setItem(e.slot(), ShopMenu.build(e.material(), e.name(), lore, values, enchanted));
        }

        // Drawn only inside the menu, so a negative back-slot shows no back button.
        if (category.backSlot() >= 0 && category.backSlot() < rows() * 9) {
            Material back = Material.matchMaterial(plugin.config().yaml().getString("shop.back.material", "RED_STAINED_GLASS_PANE"));
            top.setItem(category.backSlot(), ShopMenu.build(
                    back == null ? Material.RED_STAINED_GLASS_PANE : back,
                    plugin.config().yaml().getString("shop.back.name", "&#FF2121&lBACK"),
                    plugin.config().yaml().getStringList("shop.back.lore"),
                    plugin.werte(viewer, Map.of())));
        }
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        // Only clicks in the menu itself count.
        if (!clickedTopInventory(event))
            return;
        int slot = event.getSlot();

        // Checked before the entries, so an entry sharing the back slot cannot be clicked.
        if (slot == category.backSlot()) {
            // With one category there is nothing above - the click leaves instead of dead-ending.
            if (plugin.categories().size() == 1)
                ShopMenu.leave(viewer, plugin, returnKey);
            else
                new ShopMenu(viewer, plugin, returnKey).open();
            return;
        }

        ShopEntry entry = category.at(slot);
        if (entry == null)
            return;

        // Buttons skip the purchase checks and are redrawn after use.
        if (entry.isButton()) {
            plugin.use(viewer, entry);
            refresh();
            return;
        }
        if (!entry.purchasable())
            return;
        // When owned and no owned-commands are set, the player gets a message; otherwise the entry
        // is used again.
        if (plugin.owns(viewer, entry)) {
            if (entry.ownedCommands().isEmpty()) {
                plugin.tell(viewer, "already-owned", plugin.werte(viewer, Map.of("item", Text.strip(entry.name()))));
            } else {
                plugin.use(viewer, entry);
                refresh();
            }
            return;
        }
        // Redrawn only when the purchase succeeded.
        if (plugin.buy(viewer, entry))
            refresh();
    }
}
