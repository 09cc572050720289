/*
 * Reads one category YAML file into its button look, menu layout and a slot-to-entry map that the
 * category menu draws and clicks against. load parses the file and returns null for a broken file
 * or a missing button slot; the constructor clamps the row count and rejects entries outside the
 * menu. The lore and status lookups return null when the file does not set a key, so callers fall
 * back to the main shop config per state.
 */
package net.beltaza.shards;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * A category page of the shard shop - its own file, its own menu, its own entries.
 * Any number of categories can be added, and each one has its own slot
 * in the main page.
 */
final class ShopCategory {

    /** The file name without the ".yml". */
    private final String id;
    /** The slot of the button in the main page. */
    private final int slot;
    /**
     * Falls back to PAPER when the configured material name is unknown.
     */
    private final Material icon;
    /** Button name. */
    private final String name;
    private final List<String> description;
    private final String title;
    private final int rows;
    /**
     * Keyed by slot, so at(slot) is a direct lookup; the linked map keeps load order for
     * entries().
     */
    private final Map<Integer, ShopEntry> entries = new LinkedHashMap<>();

    /** Slot of the back button; a negative value means none. */
    private final int backSlot;

    /** The optional own appearance cues - null stands for: settings.yml takes over. */
    private final ConfigurationSection loreOverride;
    private final ConfigurationSection statusOverride;
    /** The "glow" lines of THIS file. */
    private final boolean glow;
    private final boolean buttonGlow;

    private ShopCategory(String id, YamlConfiguration cfg, Logger log) {
        this.id = id;
        this.slot = cfg.getInt("button.slot", -1);
        Material material = Material.matchMaterial(cfg.getString("button.material", "PAPER"));
        this.icon = material == null ? Material.PAPER : material;
        this.name = cfg.getString("button.name", id);
        this.description = cfg.getStringList("button.description");

        this.title = cfg.getString("menu.title", id);
        // Clamped to 1 through 6: 0 gives 1 row, 8 gives 6.
        this.rows = Math.max(1, Math.min(6, cfg.getInt("menu.rows", 5)));
        // The default is the first slot of the last row: 5 rows give 45 slots and back slot 36.
        this.backSlot = cfg.getInt("menu.back-slot", rows * 9 - 9);

        // Appearance cues belong to their file - otherwise settings.yml serves every category.
        this.loreOverride = cfg.getConfigurationSection("entry-lore");
        this.statusOverride = cfg.getConfigurationSection("status");
        this.glow = cfg.getBoolean("glow", false);
        this.buttonGlow = cfg.getBoolean("button.glow", false);

        ConfigurationSection list = cfg.getConfigurationSection("entries");
        if (list == null)
            return;
        for (String entryId : list.getKeys(false)) {
            ConfigurationSection section = list.getConfigurationSection(entryId);
            if (section == null)
                continue;
            ShopEntry entry = ShopEntry.load(entryId, id, section, log);
            if (entry == null)
                continue;
            // With 3 rows there are 27 slots, 0 to 26, so an entry in slot 27 is skipped.
            if (entry.slot() >= rows * 9) {
                log.warning("Shard shop entry '" + id + "/" + entryId + "' sits in slot " + entry.slot()
                        + " but the menu only has " + (rows * 9) + " - skipped.");
                continue;
            }
            // A later entry replaces an earlier one in the same slot; the map keeps the first
            // one's position in its iteration order.
            ShopEntry taken = entries.put(entry.slot(), entry);
            if (taken != null)
                log.warning("Shard shop entries '" + taken.id() + "' and '" + entryId + "' both claim slot "
                        + entry.slot() + " - the second one wins.");
        }
    }

    /** Loads a category - null when the file is broken or has no button slot (both are logged here). */
    static ShopCategory load(File file, Logger log) {
        // Drops the last four characters, the ".yml": "tools.yml" gives "tools".
        String id = file.getName().substring(0, file.getName().length() - 4);
        YamlConfiguration cfg = new YamlConfiguration();
        try {
            cfg.load(file);
        } catch (Exception broken) {
            log.severe("Shard shop category " + file.getName() + " is broken and was NOT loaded: " + broken.getMessage());
            return null;
        }
        ShopCategory category = new ShopCategory(id, cfg, log);
        // button.slot defaults to -1, so a file without it drops the whole category.
        if (category.slot < 0) {
            log.warning("Shard shop category '" + id + "' has no button.slot - skipped.");
            return null;
        }
        return category;
    }

    String id() {
        return id;
    }

    int slot() {
        return slot;
    }

    Material icon() {
        return icon;
    }

    String name() {
        return name;
    }

    List<String> description() {
        return description;
    }

    String title() {
        return title;
    }

    int rows() {
        return rows;
    }

    int backSlot() {
        return backSlot;
    }

    /** The file's own lore for a state key, or null for settings.yml. */
    List<String> lore(String state) {
        // Null both when the file has no section and when the state key is missing, so fallback
        // works per state.
        return loreOverride != null && loreOverride.contains(state) ? loreOverride.getStringList(state) : null;
    }

    /** The file's own status line for a state key, or null for settings.yml. */
    String status(String state) {
        return statusOverride != null && statusOverride.contains(state) ? statusOverride.getString(state, "") : null;
    }

    boolean glow() {
        return glow;
    }

    boolean buttonGlow() {
        return buttonGlow;
    }

    /** The entry in a slot, null when it is empty. */
    ShopEntry at(int slot) {
        return entries.get(slot);
    }

    /** All entries, in the order they were loaded. */
    List<ShopEntry> entries() {
        // A fresh list, so callers cannot change the entry map.
        return new ArrayList<>(entries.values());
    }
}
