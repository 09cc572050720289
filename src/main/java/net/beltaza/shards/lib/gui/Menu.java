/*
 * A chest menu that belongs to one viewer: open builds the inventory with the subclass's title and
 * size, draws it and shows it; refresh draws again in place. The MenuListener hands clicks in it to
 * onClick.
 */
package net.beltaza.shards.lib.gui;

import net.beltaza.shards.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public abstract class Menu implements InventoryHolder {

    protected final Player viewer;
    private Inventory inventory;

    protected Menu(Player viewer) {
        this.viewer = viewer;
    }

    protected abstract String title();

    protected abstract int rows();

    protected abstract void draw();

    protected abstract void onClick(InventoryClickEvent event);

    public void open() {
        inventory = Bukkit.createInventory(this, Math.max(1, Math.min(6, rows())) * 9, Text.toLegacy(title()));
        draw();
        viewer.openInventory(inventory);
    }

    /** Draws the open inventory again. */
    public void refresh() {
        if (inventory != null) {
            draw();
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** Was the click in this menu's own inventory rather than the player's? */
    protected boolean clickedTopInventory(InventoryClickEvent event) {
        return event.getClickedInventory() == inventory;
    }
}
