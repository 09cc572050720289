/*
 * Shows a paginated grid of player heads from the store and lets the viewer pick one to pay. The
 * filtered, sorted target list is built once into shown and reused until the refresh action clears
 * it. draw renders the layout and paging, then puts heads into the layout's filler slots and
 * records each slot's target in drawn, which onClick checks first. Picking a head or starting a
 * search closes the inventory and asks for input in chat through the prompt. The answer callback
 * always opens a fresh PayMenu, carrying over page and query so the viewer lands back where he
 * was.
 */
package net.beltaza.shards;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.beltaza.shards.lib.gui.ItemSpec;
import net.beltaza.shards.lib.gui.Menu;
import net.beltaza.shards.lib.gui.MenuConfig;
import net.beltaza.shards.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Choosing a recipient GUI.
 *
 * <p>A paginated, searchable player-head grid, sorted with online players
 * first. Online and offline players get different items, with the status
 * text taken from {@code status.*}.</p>
 *
 * <p>Clicking a head opens a chat prompt for the amount, then hands off to
 * {@link ShardsPlugin#pay}.</p>
 */
public final class PayMenu extends Menu {

    private final ShardsPlugin plugin;
    private final MenuConfig config;
    /**
     * Slots that hold the filler symbol in the layout; their order is the order in which heads
     * fill in, and their count is the page size.
     */
    private final List<Integer> headSlots;
    private int page;
    private String query;
    /**
     * Maps each slot to its target for the heads of the current page only; it is cleared on every
     * draw, so heads from another page are never clickable.
     */
    private final Map<Integer, ShardsStore.Rank> drawn = new HashMap<>();
    /**
     * Null until first needed; setting it back to null forces a rebuild from the store.
     */
    private List<ShardsStore.Rank> shown;

    public PayMenu(Player viewer, ShardsPlugin plugin) {
        this(viewer, plugin, 0, null);
    }

    public PayMenu(Player viewer, ShardsPlugin plugin, int page, String query) {
        super(viewer);
        this.plugin = plugin;
        this.config = plugin.payMenuConfig();
        this.headSlots = config.layout().slotsOf(config.fillerSymbol());
        // Only the lower bound is clamped here; draw enforces the upper bound once the list size
        // is known.
        this.page = Math.max(0, page);
        // Stored in lower case with the root locale so build can match without regard to case;
        // null means no filter.
        this.query = query == null || query.isBlank() ? null : query.toLowerCase(Locale.ROOT);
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

    private boolean titleUses(String placeholder) {
        return config.title().contains("%" + placeholder + "%");
    }

    /**
     * Alle sichtbaren Ziele, einmal aufgebaut und dann zwischengespeichert.
     */
    private List<ShardsStore.Rank> current() {
        if (shown == null) shown = build();
        return shown;
    }

    private List<ShardsStore.Rank> build() {
        List<ShardsStore.Rank> result = new ArrayList<>();
        for (ShardsStore.Rank rank : plugin.store().everyone()) {
            // Namenlose Einträge und der Betrachter selbst sind keine Ziele.
            if (rank.name().isEmpty()) continue;
            if (rank.id().equals(viewer.getUniqueId())) continue;
            // Substring match, e.g. the query "ve" keeps a player named Steve.
            if (query != null && !rank.name().toLowerCase(Locale.ROOT).contains(query)) continue;
            result.add(rank);
        }

        // Online first, then alphabetical.
        result.sort(Comparator
                .comparing((ShardsStore.Rank r) -> Bukkit.getPlayer(r.id()) == null)
                .thenComparing(ShardsStore.Rank::name, String.CASE_INSENSITIVE_ORDER));
        // The list is sorted on whether the player is offline; false orders before true, so online
        // players come first, and ties are broken by name ignoring case.
        return result;
    }

    /**
     * At least 1, so pageCount never divides by zero when the layout has no filler slots.
     */
    private int perPage() {
        // One head per filler slot of the layout
        return Math.max(1, headSlots.size());
    }

    private int pageCount() {
        // Example: 46 targets over 21 slots gives ceil(2.19) = 3 pages; an empty list still gives
        // 1.
        return Math.max(1, (int) Math.ceil((double) current().size() / perPage()));
    }

    /** Placeholder-Werte für Titel und Items. */
    private Map<String, String> values() {
        Map<String, String> values = new HashMap<>();
        values.put("page", String.valueOf(page + 1));
        values.put("max_page", String.valueOf(pageCount()));
        // total_players counts every stored entry, including the viewer and nameless ones, while
        // count is the size of the filtered list.
        values.put("total_players", String.valueOf(plugin.store().size()));
        values.put("count", String.valueOf(current().size()));
        values.put("search", query == null ? "" : query);
        return plugin.werte(viewer, values);
    }

    @Override
    protected void draw() {
        // Pulls the page back when the list has shrunk, e.g. after a refresh; pageCount is at
        // least 1, so page stays at 0 or above.
        if (page >= pageCount()) page = pageCount() - 1;
        Map<String, String> values = values();
        config.render(getInventory(), values, config.fillerSymbol());
        config.paging(getInventory(), page, pageCount());
        // Heads are placed last, so every filler slot ends up either holding a head or emptied.
        drawHeads(values);
    }

    private void drawHeads(Map<String, String> values) {
        drawn.clear();
        List<ShardsStore.Rank> list = current();
        // Index of the first target on this page, e.g. page index 2 with 21 slots starts at entry
        // 42.
        int first = page * perPage();
        for (int i = 0; i < headSlots.size(); i++) {
            int slot = headSlots.get(i);
            int entry = first + i;
            if (entry >= list.size()) {
                getInventory().setItem(slot, null);   // no player left for this slot
                continue;
            }
            ShardsStore.Rank rank = list.get(entry);
            boolean online = Bukkit.getPlayer(rank.id()) != null;
            ItemSpec spec = config.item(online ? "player_online" : "player_offline");
            // Without an item definition the slot stays empty, and because it is not in drawn a
            // click on it does nothing.
            if (spec == null) {
                getInventory().setItem(slot, null);
                continue;
            }
            // A copy per head, so player and status never leak into the values used for the next
            // head.
            Map<String, String> mine = new HashMap<>(values);
            mine.put("player", rank.name());
            mine.put("status", plugin.payMenuYaml().getString(online ? "status.online" : "status.offline", ""));
            ItemStack stack = spec.build(mine);
            if (stack.getItemMeta() instanceof SkullMeta skull) {
                // Pflegt auch Offlineprofile mit
                skull.setOwningPlayer(Bukkit.getOfflinePlayer(rank.id()));
                stack.setItemMeta(skull);
            }
            getInventory().setItem(slot, stack);
            drawn.put(slot, rank);
        }
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        if (!clickedTopInventory(event)) return;
        int slot = event.getSlot();

        // Head slots are checked before configured actions, so a head takes the click.
        ShardsStore.Rank rank = drawn.get(slot);
        if (rank != null) {
            frageBetrag(rank);
            return;
        }

        String action = config.actionAt(slot);
        if (action == null) return;
        switch (action) {
            case "next" -> turnTo(page + 1);
            case "previous" -> turnTo(page - 1);
            case "first" -> turnTo(0);
            case "search" -> starteSuche();
            case "refresh" -> {
                // Dropping the cache rebuilds the list, which picks up players who came online or
                // went offline.
                shown = null;
                refresh();
                plugin.sounds().play(viewer, "click");
            }
            case "back", "close" -> new ShardsMenu(viewer, plugin).open();
            default -> { }
        }
    }

    /**
     * Schließt die GUI und lässt den Betrag im Chat abfragen.
     */
    private void frageBetrag(ShardsStore.Rank target) {
        plugin.sounds().play(viewer, "click");
        // The inventory is closed first so the viewer can type the answer in chat.
        viewer.closeInventory();
        plugin.tell(viewer, "pay-prompt", plugin.werte(viewer, Map.of("player", target.name())));

        // Copies of page and query for the callback, which runs later and reopens the list at the
        // same place.
        int backToPage = page;
        String backToQuery = query;
        plugin.prompt().ask(viewer, raw -> {
            if (raw == null || raw.isBlank()) {
                plugin.tell(viewer, "pay-cancelled", plugin.werte(viewer, Map.of()));
                new PayMenu(viewer, plugin, backToPage, backToQuery).open();
                return;
            }
            long amount = ShardsCommand.parseAmount(raw);
            // A result of zero or below is refused and the list is reopened.
            if (amount <= 0) {
                plugin.refuse(viewer, "invalid-amount", plugin.werte(viewer, Map.of("input", raw)));
                new PayMenu(viewer, plugin, backToPage, backToQuery).open();
                return;
            }
            // Name and online state are read when the answer arrives, not when the head was
            // clicked.
            plugin.pay(viewer,
                    new ShardsPlugin.Target(target.id(), besterName(target), Bukkit.getPlayer(target.id()) != null),
                    amount);
            // Zurück in die Liste für eine gleich anschließende weitere Zahlung.
            new PayMenu(viewer, plugin, backToPage, backToQuery).open();
        });
    }

    private static String besterName(ShardsStore.Rank rank) {
        Player online = Bukkit.getPlayer(rank.id());
        // An online player's current name is preferred over the stored one.
        return online != null ? online.getName() : rank.name();
    }

    private void turnTo(int target) {
        // Example: previous on page 0 clamps to 0, which equals the current page, so nothing
        // happens and no sound plays.
        int clamped = Math.max(0, Math.min(target, pageCount() - 1));
        if (clamped == page) return;
        page = clamped;
        plugin.sounds().play(viewer, "page");
        // Only a page number in the title needs a new inventory - otherwise
        // the open one is redrawn in place
        if (titleUses("page") || titleUses("max_page")) {
            new PayMenu(viewer, plugin, page, query).open();
        } else {
            refresh();
        }
    }

    private void starteSuche() {
        plugin.sounds().play(viewer, "click");
        viewer.closeInventory();
        plugin.tell(viewer, "search-prompt", plugin.werte(viewer, Map.of()));
        // A search always starts at page 0; a blank answer clears the filter, and the constructor
        // lowers the case of any other answer.
        plugin.prompt().ask(viewer, raw -> new PayMenu(viewer, plugin, 0, raw == null || raw.isBlank() ? null : raw).open());
    }
}
