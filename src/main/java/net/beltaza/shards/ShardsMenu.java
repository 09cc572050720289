/*
 * Main player menu built on the Menu base class, with its layout taken from the plugin's main menu
 * configuration. The title and draw both build their placeholder values through werte: player
 * name, level price, next rate, and an active or away status text, all passed through
 * plugin.werte. draw renders the configured layout and then blanks the slots of any disabled
 * action. A click in the menu inventory maps the slot to an action. A disabled action does nothing;
 * otherwise a command configured for that action wins, and without one the built-in action runs.
 */
package net.beltaza.shards;

import java.util.HashMap;
import java.util.Map;

import net.beltaza.shards.lib.economy.EconomyHook;
import net.beltaza.shards.lib.gui.ItemSpec;
import net.beltaza.shards.lib.gui.Menu;
import net.beltaza.shards.lib.gui.MenuConfig;
import net.beltaza.shards.lib.text.Text;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/** Das Spielerhauptmenü: der Einstieg in Stufen, Bezahlen und Shop. Aufbau und Aktionen der Felder kommen aus der Menükonfiguration. */
public final class ShardsMenu extends Menu {

    private final ShardsPlugin plugin;
    private final MenuConfig config;

    public ShardsMenu(Player player, ShardsPlugin plugin) {
        super(player);
        this.plugin = plugin;
        this.config = plugin.mainMenuConfig();
    }

    @Override
    public void open() {
        super.open();
        // The sound plays after super.open(), once the inventory has been shown.
        plugin.sounds().play(viewer, "menu-open");
    }

    @Override
    protected String title() {
        return Text.apply(config.title(), werte());
    }

    @Override
    protected int rows() {
        return config.rows();
    }

    private Map<String, String> werte() {
        // price is levelCost at the current level. It uses exact formatting when levels are paid
        // with shards and EconomyHook.format otherwise. next_rate is computed for level + 1.
        int level = plugin.store().level(viewer.getUniqueId());
        Map<String, String> werte = new HashMap<>();
        werte.put("player", viewer.getName());
        werte.put("price", plugin.levelPaidWithShards()
                ? EconomyHook.formatExact(plugin.levelCost(level))
                : EconomyHook.format(plugin.levelCost(level)));
        werte.put("next_rate", EconomyHook.formatExact(plugin.rateAtLevel(viewer, level + 1)));
        // Der Statustext steht in der Menükonfiguration.
        werte.put("status", plugin.mainMenuYaml().getString(
                plugin.activity().away(viewer) ? "status.away" : "status.active", ""));
        return plugin.werte(viewer, werte);
    }

    @Override
    protected void draw() {
        config.render(getInventory(), werte());

        // Abgeschaltete Aktionen erscheinen im Menü nicht.
        if (!plugin.payEnabled()) hide("pay");
        if (!plugin.levelsEnabled()) hide("upgrade");
        if (!plugin.shopEnabled()) hide("shop");
    }

    /** Überschreibt alle Stellen einer abgeschalteten Aktion mit dem Füllelement. */
    private void hide(String action) {
        // Slots outside the inventory are skipped. The filler is built once per slot, and a
        // missing or air item leaves the slot empty.
        ItemSpec filler = config.item("filler");
        for (int slot : config.slotsOfAction(action)) {
            if (slot < 0 || slot >= getInventory().getSize()) continue;
            ItemStack background = filler == null ? null : filler.build();
            getInventory().setItem(slot, background == null || background.getType().isAir() ? null : background);
        }
    }

    /** Liest den Befehl hinter einer Aktion aus der Menükonfiguration; leer, wenn keiner gesetzt ist. */
    private String befehlFuer(String action) {
        // The first item whose action matches, ignoring case, decides the result. If that item has
        // no command, "" is returned without looking at later items. A leading slash is removed,
        // so "/spawn" becomes "spawn".
        ConfigurationSection items = plugin.mainMenuYaml().getConfigurationSection("items");
        if (items == null) return "";
        for (String key : items.getKeys(false)) {
            ConfigurationSection section = items.getConfigurationSection(key);
            if (section == null || !action.equalsIgnoreCase(section.getString("action", ""))) continue;
            String command = section.getString("command", "");
            return command == null ? "" : command.trim().replaceFirst("^/", "");
        }
        return "";
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        // Only clicks in the menu's own inventory count.
        if (!clickedTopInventory(event)) return;
        String action = config.actionAt(event.getSlot());
        if (action == null) return;
        // A disabled action is hidden and runs neither its command nor the built-in action.
        if (action.equals("pay") && !plugin.payEnabled() || action.equals("upgrade") && !plugin.levelsEnabled()
                || action.equals("shop") && !plugin.shopEnabled()) return;

        String command = befehlFuer(action);
        if (!command.isEmpty()) {
            // The inventory is closed before the configured command runs as the viewer.
            viewer.closeInventory();
            viewer.performCommand(command);
            return;
        }

        // The enable flags are checked again here, because the slot-to-action mapping comes from
        // the configuration whether or not the action is hidden.
        switch (action) {
            case "pay" -> {
                if (plugin.payEnabled()) new PayMenu(viewer, plugin).open();
            }
            case "upgrade" -> {
                if (plugin.levelsEnabled()) new UpgradeMenu(viewer, plugin).open();
            }
            case "shop" -> {
                if (plugin.shopEnabled()) ShopMenu.openFor(viewer, plugin, "shards");
            }
            case "refresh" -> {
                refresh();
                plugin.sounds().play(viewer, "click");
            }
            case "close" -> viewer.closeInventory();
            default -> { }
        }
    }
}
