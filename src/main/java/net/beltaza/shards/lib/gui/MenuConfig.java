/*
 * A menu read from its file: the layout (up to six rows of nine one-character symbols), the title
 * beside it and the items section, where each item names its symbol, look and optional action and
 * command. A symbol without an item leaves its slots empty.
 */
package net.beltaza.shards.lib.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Reads one menu from YAML and draws it into an inventory. Load joins up to six layout rows, each
 * padded or cut to nine symbols, into one string. It reads the title beside the layout path and
 * turns each entry under the top-level items section into a symbol, an ItemSpec and an optional
 * action. Every slot finds its item through its layout symbol, so render, actionAt and paging
 * share one lookup. Render fills the slots, and paging runs after it to overwrite the navigation
 * slots with the filler.
 */
public final class MenuConfig {

    /** The symbols of the slots, in slot order. */
    public static final class Layout {
        private final String symbols;

        private Layout(String symbols) {
            this.symbols = symbols;
        }

        public List<Integer> slotsOf(char symbol) {
            List<Integer> slots = new ArrayList<>();
            for (int slot = 0; slot < symbols.length(); slot++) {
                if (symbols.charAt(slot) == symbol) {
                    slots.add(slot);
                }
            }
            return slots;
        }

        /**
         * Out-of-range slots read as a space, the same symbol that padding gives short rows.
         */
        char at(int slot) {
            return slot >= 0 && slot < symbols.length() ? symbols.charAt(slot) : ' ';
        }
    }

    private record Item(char symbol, ItemSpec spec, String action) {
    }

    private final String title;
    private final Layout layout;
    /**
     * Keyed by the entry's name under items, in file order, so lookups by symbol take the first
     * entry in the file.
     */
    private final Map<String, Item> items;

    private MenuConfig(String title, Layout layout, Map<String, Item> items) {
        this.title = title;
        this.layout = layout;
        this.items = items;
    }

    public static MenuConfig load(YamlConfiguration yaml, String layoutPath, Logger logger) {
        // The title sits beside the layout: "menu.layout" reads "menu.title", and a bare "layout"
        // reads "title".
        int cut = layoutPath.lastIndexOf('.');
        String title = yaml.getString((cut < 0 ? "" : layoutPath.substring(0, cut + 1)) + "title", "");
        StringBuilder symbols = new StringBuilder();
        List<String> rows = yaml.getStringList(layoutPath);
        for (String row : rows.subList(0, Math.min(6, rows.size()))) {
            if (row.length() != 9) {
                logger.warning(layoutPath + ": the row '" + row + "' does not have nine symbols.");
            }
            // Pads with spaces or cuts to nine, so "abc" becomes "abc" plus six spaces and
            // "abcdefghijk" becomes "abcdefghi"; the string length stays a multiple of nine.
            symbols.append(String.format("%-9.9s", row));
        }
        // Keeps rows() at least one, so the inventory size is never zero.
        if (symbols.isEmpty()) {
            logger.warning(layoutPath + " is missing - the menu has one empty row.");
            symbols.append(" ".repeat(9));
        }
        Map<String, Item> items = new LinkedHashMap<>();
        // Items always come from the top-level items section, whatever the layout path.
        ConfigurationSection section = yaml.getConfigurationSection("items");
        for (String name : section == null ? List.<String>of() : section.getKeys(false)) {
            ConfigurationSection s = section.getConfigurationSection(name);
            if (s == null) {
                continue;
            }
            String symbol = s.getString("symbol", "");
            Material material = Material.matchMaterial(s.getString("material", "PAPER"));
            if (material == null) {
                logger.warning("items." + name + ": unknown material - PAPER is shown.");
                material = Material.PAPER;
            }
            String action = s.getString("action", "");
            // Only the first character of the symbol counts. An empty symbol becomes '\0', which
            // render also uses to mean "skip nothing".
            items.put(name, new Item(symbol.isEmpty() ? '\0' : symbol.charAt(0),
                    new ItemSpec(material, s.getString("name", " "), s.getStringList("lore")),
                    action == null || action.isEmpty() ? null : action));
        }
        return new MenuConfig(title, new Layout(symbols.toString()), items);
    }

    public String title() {
        return title;
    }

    public int rows() {
        // Between one and six, because load appends whole nine-symbol rows and at least one.
        return layout.symbols.length() / 9;
    }

    public Layout layout() {
        return layout;
    }

    /** The symbol of the item named filler. */
    public char fillerSymbol() {
        Item filler = items.get("filler");
        return filler == null ? '\0' : filler.symbol();
    }

    public ItemSpec item(String name) {
        Item item = items.get(name);
        return item == null ? null : item.spec();
    }

    /**
     * A linear scan, so when two items share a symbol the one earlier in the file wins; padded
     * slots match an item whose symbol is a space.
     */
    private Item itemAt(int slot) {
        char symbol = layout.at(slot);
        for (Item item : items.values()) {
            if (item.symbol() == symbol) {
                return item;
            }
        }
        return null;
    }

    /** The action of the item in the slot, or null. */
    public String actionAt(int slot) {
        Item item = itemAt(slot);
        return item == null ? null : item.action();
    }

    public List<Integer> slotsOfAction(String action) {
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < layout.symbols.length(); slot++) {
            // Comparing from the action side makes slots without an action, where actionAt gives
            // null, simply not match.
            if (action.equals(actionAt(slot))) {
                slots.add(slot);
            }
        }
        return slots;
    }

    public void render(Inventory inventory, Map<String, String> values) {
        render(inventory, values, '\0');
    }

    /** Puts each slot's item, placeholders filled, and leaves the slots of {@code skip} alone. */
    public void render(Inventory inventory, Map<String, String> values, char skip) {
        // Stops at the smaller of inventory and layout, and clears slots whose symbol has no item.
        for (int slot = 0; slot < Math.min(inventory.getSize(), layout.symbols.length()); slot++) {
            // Leaves these slots for content the caller places, such as page entries.
            if (skip != '\0' && layout.at(slot) == skip) {
                continue;
            }
            Item item = itemAt(slot);
            inventory.setItem(slot, item == null ? null : luft(item.spec().build(values)));
        }
    }

    /** Shows the filler instead of previous and first on the first page and instead of next on the last. */
    public void paging(Inventory inventory, int page, int pageCount) {
        ItemSpec filler = item("filler");
        ItemStack blank = filler == null ? null : luft(filler.build());
        List<Integer> hidden = new ArrayList<>();
        // A pageCount of 0 or 1 puts page 0 on both edges and hides previous, first and next; with
        // page 2 of pageCount 3 only next is hidden.
        if (page <= 0) {
            hidden.addAll(slotsOfAction("previous"));
            hidden.addAll(slotsOfAction("first"));
        }
        if (page >= pageCount - 1) {
            hidden.addAll(slotsOfAction("next"));
        }
        for (int slot : hidden) {
            // Skips layout slots past the end of a smaller inventory.
            if (slot < inventory.getSize()) {
                inventory.setItem(slot, blank);
            }
        }
    }

    /**
     * An air stack becomes null, so setItem empties the slot.
     */
    private static ItemStack luft(ItemStack stack) {
        return stack.getType().isAir() ? null : stack;
    }
}
