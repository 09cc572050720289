/*
 * Reads one shop offer from its configuration section into an immutable value, putting a default
 * in place of every missing key, and hands it out only when it has a usable slot. The loader
 * builds the entry first and checks it afterwards, so a section without a slot yields null and a
 * logged warning instead of an entry. Callers then tell menu buttons from offers by the state
 * value, and one-time offers from repeatable ones by whether a permission is set.
 */
package net.beltaza.shards;

import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

final class ShopEntry {

    private final String id;
    private final String categoryId;
    private final int slot;
    private final Material material;
    private final String name;
    private final List<String> description;
    private final long price;
    private final String permission;
    private final List<String> commands;
    private final List<String> ownedCommands;
    private final String color;
    // Markiert Menuetasten statt Kaufeintraege: Wert ist die Aktions-id,
    // leer = ganz normales Angebot.
    private final String state;
    // Optional: leuchtender Button. null = nicht gesetzt.
    private final Boolean glow;
    // false = nicht kaufbar; ohne Angabe true.
    private final boolean purchasable;

    private ShopEntry(String id, String categoryId, ConfigurationSection s) {
        this.id = id;
        this.categoryId = categoryId;
        // -1 stands for a missing slot; load() rejects every negative slot, so an explicitly
        // configured negative value is skipped the same way.
        this.slot = s.getInt("slot", -1);
        // matchMaterial returns null for an unknown name, which falls back to PAPER, so a misspelt
        // material shows as paper instead of failing the load.
        Material mat = Material.matchMaterial(s.getString("material", "PAPER"));
        this.material = mat == null ? Material.PAPER : mat;
        // Without a configured name the id itself is shown.
        this.name = s.getString("name", id);
        this.description = s.getStringList("description");
        this.price = s.getLong("price", 0L);
        this.permission = s.getString("permission", "");
        this.commands = s.getStringList("commands");
        this.ownedCommands = s.getStringList("owned-commands");
        this.color = s.getString("color", "");
        this.state = s.getString("state", "");
        // The contains check keeps "absent" apart from "false"; getBoolean alone would report a
        // missing key as false.
        this.glow = s.contains("glow") ? s.getBoolean("glow") : null;
        this.purchasable = s.getBoolean("purchasable", true);
    }

    /**
     * Returns null when the slot is negative, so every caller must check the result before using
     * it.
     */
    static ShopEntry load(String id, String categoryId, ConfigurationSection s, Logger log) {
        ShopEntry entry = new ShopEntry(id, categoryId, s);
        if (entry.slot < 0) {
            log.warning("Shard shop entry '" + id + "' has no slot - skipped.");
            return null;
        }
        return entry;
    }

    String id() { return id; }

    String categoryId() { return categoryId; }

    int slot() { return slot; }

    Material material() { return material; }

    String name() { return name; }

    List<String> description() { return description; }

    long price() { return price; }

    String permission() { return permission; }

    List<String> commands() { return commands; }

    List<String> ownedCommands() { return ownedCommands; }

    String color() { return color; }

    /**
     * True where no permission is set, so the offer may be bought again and again;
     * false where the permission is the purchase (one-time).
     */
    boolean repeatable() { return permission == null || permission.isEmpty(); }

    /** True for offers that can be bought at all. */
    boolean purchasable() { return purchasable; }

    /** The menu action this button carries; empty means: an ordinary offer. */
    String state() { return state; }

    /** The glow preference of this entry; null means: not set. */
    Boolean glow() { return glow; }

    /**
     * Any non-empty state makes the entry a button, whatever action id it holds.
     */
    boolean isButton() { return !state.isEmpty(); }

    /**
     * Locale.ROOT keeps the result independent of the server's default locale, so the same id
     * always lowercases to the same string.
     */
    String lower() { return id.toLowerCase(Locale.ROOT); }
}
