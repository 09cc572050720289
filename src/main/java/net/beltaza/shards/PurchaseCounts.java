/*
 * Keeps purchase counters per shop category and entry in memory, backed by one storage namespace.
 * load fills the map from storage after a one-time import of an older data file. increment bumps a
 * counter and marks its category in changed. save snapshots the changed categories, or all of
 * them, and writes them either at once or on the writer executor. Ids pass through key on every
 * path so reads and writes agree, and writeFailed makes the save after a failed or rejected write
 * rewrite everything.
 */
package net.beltaza.shards;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import net.beltaza.shards.lib.storage.Storage;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * How often each position has been bought.
 *
 * <p>The counters are kept per category in their own storage namespace.</p>
 *
 * <p>Only the changed categories are written on a save, normally in the
 * background on the writer executor.</p>
 */
final class PurchaseCounts {

    private static final String NS = "shard-sales";

    private final Plugin plugin;
    private final Storage storage;
    private final Executor writer;

    /** Count per category, keyed by entry id. */
    private final Map<String, Map<String, AtomicLong>> counts = new ConcurrentHashMap<>();

    /** Categories with unsaved changes. */
    private final Set<String> changed = ConcurrentHashMap.newKeySet();

    /** A write failed since the last full one - the next save writes everything. */
    private volatile boolean writeFailed;

    PurchaseCounts(Plugin plugin, Storage storage, Executor writer) {
        this.plugin = plugin;
        this.storage = storage;
        this.writer = writer;
    }

    /** Loads all counters, after taking over old data if there is any. */
    void load() {
        // A reload replaces everything held in memory, including increments that were never saved.
        counts.clear();
        changed.clear();
        // The import writes into storage, so it runs before readAll for its data to be picked up
        // in the same load.
        importierenFalls();
        for (Map.Entry<String, Map<String, String>> category : storage.readAll(NS).entrySet()) {
            Map<String, AtomicLong> counters = new ConcurrentHashMap<>();
            category.getValue().forEach((id, raw) -> {
                try {
                    // Values are trimmed; a non-numeric value is skipped, and its category is
                    // still kept with the remaining counters.
                    counters.put(id, new AtomicLong(Long.parseLong(raw.trim())));
                } catch (NumberFormatException e) {
                    plugin.getLogger().warning("Purchase counter " + category.getKey() + "/" + id
                            + " is not a number and was skipped.");
                }
            });
            counts.put(category.getKey(), counters);
        }
    }

    long get(ShopEntry entry) {
        // Ids are normalized the same way as in increment, e.g. "Rare Items" becomes rare_items.
        Map<String, AtomicLong> category = counts.get(key(entry.categoryId()));
        if (category == null) return 0;
        AtomicLong count = category.get(key(entry.id()));
        return count == null ? 0 : count.get();
    }

    /** Counts one purchase; it is written with the next save. */
    void increment(ShopEntry entry) {
        String category = key(entry.categoryId());
        // computeIfAbsent on concurrent maps together with AtomicLong lets increments from several
        // threads add up without losing counts.
        counts.computeIfAbsent(category, c -> new ConcurrentHashMap<>())
                .computeIfAbsent(key(entry.id()), k -> new AtomicLong()).incrementAndGet();
        changed.add(category);
    }

    private static String key(String raw) {
        // Null becomes the empty key; lower-casing uses the root locale so results don't depend on
        // the server's language.
        return raw == null ? "" : raw.toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    /**
     * Writes the unsaved counters of the categories - everything if {@code all}
     * says so. With {@code sync} the write runs at once, otherwise on the writer.
     */
    void save(boolean all, boolean sync) {
        // After a failed write everything is written again
        if (writeFailed) all = true;
        if (!all && changed.isEmpty()) return;

        Map<String, Map<String, String>> snapshot = new LinkedHashMap<>();
        // Set.copyOf fixes the categories before iterating, so categories marked during the loop
        // wait for the next save.
        for (String category : all ? counts.keySet() : Set.copyOf(changed)) {
            Map<String, AtomicLong> counters = counts.get(category);
            if (counters == null) continue;
            // The category is unmarked before its values are read, so an increment arriving after
            // this point marks it again and is not lost.
            changed.remove(category);
            Map<String, String> values = new LinkedHashMap<>();
            // Values become strings now, so a delayed write still sees a fixed snapshot.
            counters.forEach((id, value) -> values.put(id, String.valueOf(value.get())));
            snapshot.put(category, values);
        }
        if (snapshot.isEmpty()) return;

        boolean full = all;
        Runnable write = () -> {
            try {
                snapshot.forEach((category, values) -> storage.write(NS, category, values));
                storage.flush();
                // Cleared only after a full write has succeeded: a partial one may lack the
                // categories of the write that failed.
                if (full) writeFailed = false;
            } catch (RuntimeException e) {
                writeFailed = true;
                plugin.getLogger().log(Level.WARNING,
                        "Could not save the shop counters - the next save writes everything", e);
            }
        };
        if (sync) {
            write.run();
        } else try {
            writer.execute(write);
        } catch (RejectedExecutionException ignored) {
            // The writer takes no more work - the next save writes everything.
            writeFailed = true;
        }
    }

    /**
     * Takes the counters of SKPointShop over once.
     *
     * <p>The old file counts under {@code category.entry} - the two-level
     * layout of this store. The marker file prevents a second import; one
     * run after it is deleted leaves the categories already stored alone.
     * The source file is left in place.</p>
     */
    private void importierenFalls() {
        File marker = new File(plugin.getDataFolder(), "data/pointshop-import.done");
        if (marker.exists()) return;
        // Looked up in a sibling plugin folder, next to this plugin's data folder.
        File old = new File(plugin.getDataFolder().getParentFile(), "SKPointShop/data/purchases.yml");
        if (!old.isFile()) return;

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(old);
        Map<String, Map<String, String>> imported = new LinkedHashMap<>();
        for (String path : yaml.getKeys(true)) {
            if (yaml.isConfigurationSection(path)) continue;
            int cut = path.lastIndexOf('.');
            // The path is cut at the last dot, so a.b.c gives category a.b and entry c; keys
            // without a dot are skipped.
            if (cut <= 0) continue;
            // The default of -1 makes missing or non-numeric values negative, so they are skipped
            // along with genuine negatives.
            long count = yaml.getLong(path, -1);
            if (count < 0) continue;
            Map<String, String> category = imported.computeIfAbsent(key(path.substring(0, cut)), k -> new LinkedHashMap<>());
            category.put(key(path.substring(cut + 1)), String.valueOf(count));
        }
        // Categories already in storage keep their counters; the others are written straight into
        // storage, and load then reads them into memory.
        imported.keySet().removeAll(storage.readAll(NS).keySet());
        imported.forEach((category, values) -> storage.write(NS, category, values));
        storage.flush();

        try {
            // The marker is written even when nothing was imported, so the same file is not
            // scanned again.
            marker.getParentFile().mkdirs();
            Files.writeString(marker.toPath(), "Imported the sales counters of " + imported.size()
                    + " categories from SKPointShop/data/purchases.yml.\n"
                    + "Delete this file to import again.\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not write data/pointshop-import.done: " + e
                    + " - the SKPointShop import will run again on the next start.");
        }
        if (!imported.isEmpty()) {
            plugin.getLogger().info("Took the sales counters of " + imported.size()
                    + " categories over from SKPointShop.");
        }
    }
}
