/*
 * Keeps every player's shard balance, level and booster in memory and writes changed accounts to
 * the storage namespace in batches. Public methods read or change the shared maps under the
 * instance lock and mark changed ids; save copies those accounts into plain string rows under the
 * lock, then writes them outside it, synchronously or on the writer executor. The ranked list and
 * place map are built by rebuildTop and published as immutable copies, so top and position read
 * them without locking. load must run first: it runs the one-time import, then fills the maps from
 * storage.
 */
package net.beltaza.shards;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;

import net.beltaza.shards.lib.storage.Storage;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Every shard balance, level and booster of the whole server - one account per player - kept
 * in memory and written behind to the storage. Asynchronous writes run on the writer executor.
 *
 * <p>On the first start the point balances of the SKCore player file are taken over once as
 * shards - only balances, no money.</p>
 *
 * <p>Threading: the accounts, the name → uuid index and the save bookkeeping are shared data -
 * every access to them is <b>synchronized</b>; the top list and the places are published as
 * immutable snapshots.</p>
 */
public final class ShardsStore {

    /**
     * Every account row sits under this namespace, keyed by the player id as text; the F_
     * constants are the field keys inside a row and are shared by load, save and the import, so
     * all three must stay in step.
     */
    private static final String NS = "shards";
    private static final String F_NAME = "name", F_SHARDS = "shards", F_LEVEL = "level", F_BOOST = "booster", F_BOOST_UNTIL = "booster-until";

    private final Plugin plugin;
    private final Storage storage;
    /**
     * Used only by asynchronous saves.
     */
    private final Executor writer;

    /** An account: what is known about one player. */
    private static final class Account {
        /**
         * Never null, so lookups and the name index never see null; an empty name means none is
         * known yet.
         */
        String name = "";
        long shards;
        int level;
        /**
         * With boosterUntil at 0, any current time is already past the end, so a new account has
         * no running booster.
         */
        double booster = 1.0;
        long boosterUntil;
    }

    /** A ranked entry. */
    public record Rank(UUID id, String name, long shards, int level) {
    }

    /**
     * Filled lazily through account(); read-only accessors return defaults for unknown ids instead
     * of creating entries.
     */
    private final Map<UUID, Account> accounts = new HashMap<>();
    /** name → uuid, lowercased. */
    private final Map<String, UUID> byName = new HashMap<>();
    /** everything that has been changed since the last writing. */
    private final Set<UUID> changed = new LinkedHashSet<>();
    /**
     * Rows whose key is not a readable player id - kept and written back untouched on a full save.
     */
    private final Map<String, Map<String, String>> unreadable = new LinkedHashMap<>();
    /** If a writing went wrong since the last full one. */
    private volatile boolean writeFailed;

    /**
     * Both are replaced whole by rebuildTop and read without the lock; volatile makes each new
     * immutable copy visible to other threads at once.
     */
    private volatile List<Rank> top = List.of();
    /** uuid → place (1 and further), rebuilt by {@link #rebuildTop(int)}. */
    private volatile Map<UUID, Integer> positions = Map.of();

    public ShardsStore(Plugin plugin, Storage storage, Executor writer) {
        this.plugin = plugin;
        this.storage = storage;
        this.writer = writer;
    }

    // ---- access ----

    public synchronized long balance(UUID uuid) {
        // An unknown player reads as 0 without an account being created.
        Account account = accounts.get(uuid);
        return account == null ? 0L : account.shards;
    }

    public synchronized int level(UUID uuid) {
        Account account = accounts.get(uuid);
        return account == null ? 0 : account.level;
    }

    /** Booster multiplier while one is running - otherwise 1.0. */
    public synchronized double booster(UUID uuid) {
        Account account = accounts.get(uuid);
        // A booster whose end is at or before now counts as none, and a stored multiplier of 0 or
        // below also reads as 1.0. Example: 2.0 until now + 60000 gives 2.0 for one minute, then
        // 1.0.
        if (account == null || account.boosterUntil <= System.currentTimeMillis())
            return 1.0;
        return account.booster <= 0 ? 1.0 : account.booster;
    }

    /** Remaining booster length in milliseconds, at least 0. */
    public synchronized long boosterLeft(UUID uuid) {
        Account account = accounts.get(uuid);
        if (account == null)
            return 0L;
        // After the end the difference turns negative and is clamped to 0.
        return Math.max(0L, account.boosterUntil - System.currentTimeMillis());
    }

    public synchronized String name(UUID uuid) {
        Account account = accounts.get(uuid);
        return account == null ? "" : account.name;
    }

    /** uuid for a name from the account database - case-insensitive; for offline players too. */
    public synchronized UUID findByName(String name) {
        // Lowercasing with the root locale matches how remember and load fill the index, so
        // "Steve" and "steve" find the same id.
        return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
    }

    /** How many accounts exist at all. */
    public synchronized int size() {
        return accounts.size();
    }

    /** An unsorted snapshot of every account - the top list gets rebuilt on this. */
    public synchronized List<Rank> everyone() {
        List<Rank> all = new ArrayList<>(accounts.size());
        accounts.forEach((id, acct) -> all.add(new Rank(id, acct.name, acct.shards, acct.level)));
        return all;
    }

    /** The top list - sorted, rebuilt with {@link #rebuildTop(int)}, never live. */
    public List<Rank> top() {
        return top;
    }

    /** The place of a player in the balances (1 and further), or 0 if the place is unknown yet. */
    public int position(UUID uuid) {
        Integer place = positions.get(uuid);
        return place == null ? 0 : place;
    }

    // ---- changes ----

    /** Stores the name of a player - decides which name is shown in the top list, and which UUID a name refers to. */
    public synchronized void remember(UUID uuid, String name) {
        // The account is created if missing; a null, empty or unchanged name returns before
        // anything is marked for saving.
        Account account = account(uuid);
        if (name == null || name.isEmpty() || name.equals(account.name))
            return;
        if (!account.name.isEmpty())
            byName.remove(account.name.toLowerCase(Locale.ROOT), uuid);
        account.name = name;
        byName.put(name.toLowerCase(Locale.ROOT), uuid);
        changed.add(uuid);
    }

    /** Adds shards. Returns the new value - at the limit {@link Long#MAX_VALUE} instead of overflowing. */
    public synchronized long add(UUID uuid, long amount) {
        // Non-positive amounts change nothing and return the current balance without creating an
        // account.
        if (amount <= 0)
            return balance(uuid);
        Account account = account(uuid);
        account.shards = plus(account.shards, amount);
        changed.add(uuid);
        return account.shards;
    }

    /** A plus that cannot overflow: at the limit it stays at {@link Long#MAX_VALUE}. */
    private static long plus(long a, long b) {
        long sum = a + b;
        // Overflow happened exactly when the sum's sign differs from both operands' signs.
        // Example: a = Long.MAX_VALUE - 5, b = 10 wraps negative; both XORs have the sign bit set,
        // so the result is Long.MAX_VALUE.
        return ((a ^ sum) & (b ^ sum)) < 0 ? Long.MAX_VALUE : sum;
    }

    /** Takes shards off - true when there were enough. */
    public synchronized boolean take(UUID uuid, long amount) {
        if (amount <= 0)
            return false;
        Account account = accounts.get(uuid);
        // An unknown player or a short balance returns false with nothing changed, so this never
        // drives a balance below 0.
        if (account == null || account.shards < amount)
            return false;
        account.shards -= amount;
        changed.add(uuid);
        return true;
    }

    /** Sets a balance directly, clamped to 0 and further. */
    public synchronized long set(UUID uuid, long amount) {
        Account account = account(uuid);
        // A negative amount becomes 0.
        account.shards = Math.max(0L, amount);
        changed.add(uuid);
        return account.shards;
    }

    /**
     * Moves shards from one account to the other - sender loses {@code amount}, receiver gains
     * {@code received}. True when the sender had enough; refuses on {@code received} below 0
     * and on a transfer to oneself.
     */
    public synchronized boolean transfer(UUID from, UUID to, long amount, long received) {
        // All checks run before any change. amount and received may differ: amount 100, received
        // 90 takes 100 from the sender and gives the receiver 90.
        if (amount <= 0 || received < 0 || from.equals(to))
            return false;
        Account sender = accounts.get(from);
        if (sender == null || sender.shards < amount)
            return false;
        sender.shards -= amount;
        // The receiver is created if new, and its gain stops at Long.MAX_VALUE.
        Account receiver = account(to);
        receiver.shards = plus(receiver.shards, received);
        changed.add(from);
        changed.add(to);
        return true;
    }

    /** Undoes a transfer: the sender gets the shards back, the receiver loses what he gained. */
    public synchronized void revert(UUID from, UUID to, long amount, long received) {
        Account receiver = accounts.get(to);
        if (receiver != null) {
            // The receiver never goes below 0: with 50 left and 90 received, it ends at 0.
            receiver.shards = Math.max(0, receiver.shards - received);
            changed.add(to);
        }
        // The sender always gets the full amount back, and is created again if missing.
        Account sender = account(from);
        sender.shards = plus(sender.shards, amount);
        changed.add(from);
    }

    /**
     * Buys a level with shards: only when the player is still at this level AND there were enough shards -
     * deducts the cost and raises the level. False otherwise, nothing changed.
     */
    public synchronized boolean buyLevelWithShards(UUID uuid, int level, long cost) {
        Account account = account(uuid);
        // Because the check and the change both run under the lock, two purchases from the same
        // level cannot both pass: the second sees the raised level and fails.
        if (account.level != level || account.shards < cost)
            return false;
        account.shards -= cost;
        account.level++;
        changed.add(uuid);
        return true;
    }

    /** Raises the level by one when {@code currentLevel} is actually the current one - it ensures a purchase cannot run twice at the same time. */
    public synchronized boolean raiseLevel(UUID uuid, int currentLevel) {
        Account account = account(uuid);
        // Same level comparison as buyLevelWithShards, without touching shards.
        if (account.level != currentLevel)
            return false;
        account.level++;
        changed.add(uuid);
        return true;
    }

    /** Sets the level directly, clamped to 0 and further. */
    public synchronized void setLevel(UUID uuid, int level) {
        account(uuid).level = Math.max(0, level);
        changed.add(uuid);
    }

    /** Activates a booster - the multiplier applies until {@code durationMillis} has passed. */
    public synchronized void booster(UUID uuid, double multi, long durationMillis) {
        Account account = account(uuid);
        // The multiplier is stored as given; booster(UUID) reads values at or below 0 as 1.0. A
        // negative duration counts as 0, so the booster ends at once.
        account.booster = multi;
        account.boosterUntil = System.currentTimeMillis() + Math.max(0L, durationMillis);
        changed.add(uuid);
    }

    private Account account(UUID uuid) {
        // Every caller is synchronized, so lazy creation always happens under the lock.
        return accounts.computeIfAbsent(uuid, id -> new Account());
    }

    // ---- the top list ----

    /**
     * Sorts the balances by the highest balance descending, account name as a tie-break, and computes
     * the whole place list exactly once; {@link #position(UUID)} reads from it afterwards.
     */
    public synchronized void rebuildTop(int wanted) {
        List<Rank> ranked = everyone();
        // Highest balance first; equal balances are ordered by name ignoring case, e.g. "alex" and
        // "Bob" with 500 each give alex 1, Bob 2.
        ranked.sort(Comparator.comparingLong(Rank::shards).reversed()
                .thenComparing(Rank::name, String.CASE_INSENSITIVE_ORDER));
        // Places cover every account, not only the shown slice, so position works for players
        // outside the top list.
        Map<UUID, Integer> places = new HashMap<>(ranked.size());
        for (int i = 0; i < ranked.size(); i++)
            places.put(ranked.get(i).id(), i + 1);
        positions = Map.copyOf(places);
        // wanted is clamped to at least 1 and at most the account count: 3 accounts and wanted 10
        // give 3 entries, wanted 0 gives 1, no accounts give an empty list.
        top = List.copyOf(ranked.subList(0, Math.min(Math.max(1, wanted), ranked.size())));
    }

    // ---- load/save ----

    /** Loads all balances, including the suite import for the very first start. */
    public synchronized void load() {
        // Starting from cleared maps means a second call does not mix old and newly read accounts.
        accounts.clear();
        byName.clear();
        changed.clear();
        unreadable.clear();
        // The import writes straight to storage, so the readAll below already contains the
        // imported rows.
        uebernehmeSuite();
        for (Map.Entry<String, Map<String, String>> entry : storage.readAll(NS).entrySet()) {
            Map<String, String> fields = entry.getValue();
            UUID uuid;
            try {
                uuid = UUID.fromString(entry.getKey());
            } catch (IllegalArgumentException broken) {
                // Rows whose key is not a player id are copied aside so a full save writes them
                // back instead of dropping them.
                unreadable.put(entry.getKey(), new LinkedHashMap<>(fields));
                continue;
            }
            Account account = account(uuid);
            account.name = fields.getOrDefault(F_NAME, "");
            // Missing, unreadable or negative shards and levels all become 0.
            account.shards = Math.max(0L, zahl(fields.get(F_SHARDS), 0L));
            account.level = (int) Math.max(0L, zahl(fields.get(F_LEVEL), 0L));
            // An unreadable multiplier falls back to 1.0; a missing end time of 0 means no
            // booster.
            account.booster = kommazahl(fields.get(F_BOOST), 1.0);
            account.boosterUntil = zahl(fields.get(F_BOOST_UNTIL), 0L);
            if (!account.name.isEmpty())
                byName.put(account.name.toLowerCase(Locale.ROOT), uuid);
        }
        // What was loaded is not a change to store
        changed.clear();
        // The count includes every account read, plus a note of rows kept aside.
        plugin.getLogger().info("Loaded " + accounts.size() + " shard accounts"
                + (unreadable.isEmpty() ? "" : " (" + unreadable.size() + " unreadable - kept untouched, not deleted)") + ".");
    }

    /**
     * Surrounding whitespace is trimmed; null, empty or non-integer text gives the fallback, e.g.
     * " 42 " gives 42 and "4.2" gives the fallback.
     */
    private static long zahl(String raw, long fallback) {
        if (raw == null || raw.isEmpty())
            return fallback;
        try {
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException broken) {
            return fallback;
        }
    }

    private static double kommazahl(String raw, double fallback) {
        if (raw == null || raw.isEmpty())
            return fallback;
        try {
            // Text like "NaN" or "Infinity" parses, but the finiteness check sends it to the
            // fallback.
            double value = Double.parseDouble(raw.trim());
            return Double.isFinite(value) ? value : fallback;
        } catch (NumberFormatException broken) {
            return fallback;
        }
    }

    /**
     * Writes the changed accounts (all of them when {@code full}) in one batch - synchronously when
     * {@code sync}, otherwise on the writer executor. After a failed write the next save writes everything again.
     */
    public void save(boolean full, boolean sync) {
        // Rows are built under the lock as string copies and written outside it, so storage work
        // does not hold up balance calls.
        Map<String, Map<String, String>> rows;
        synchronized (this) {
            // After a failed batch: write everything again, even if nothing changed since then.
            if (writeFailed)
                full = true;
            if (!full && changed.isEmpty())
                return;
            rows = new LinkedHashMap<>();
            // An id in changed without an account is skipped below.
            Iterable<UUID> ids = full ? accounts.keySet() : changed;
            for (UUID uuid : ids) {
                Account account = accounts.get(uuid);
                if (account == null)
                    continue;
                Map<String, String> fields = new LinkedHashMap<>();
                fields.put(F_NAME, account.name);
                fields.put(F_SHARDS, String.valueOf(account.shards));
                fields.put(F_LEVEL, String.valueOf(account.level));
                // Booster fields go into the row only while the booster is still running.
                if (account.boosterUntil > System.currentTimeMillis()) {
                    fields.put(F_BOOST, String.valueOf(account.booster));
                    fields.put(F_BOOST_UNTIL, String.valueOf(account.boosterUntil));
                }
                rows.put(uuid.toString(), fields);
            }
            // Kept-aside rows are only part of a full save.
            if (full)
                unreadable.forEach((key, fields) -> rows.put(key, new LinkedHashMap<>(fields)));
            changed.clear(); // Accounts changed while writing are picked up by the next batch.
        }
        // Empty only for a full save with no accounts and no kept-aside rows.
        if (rows.isEmpty())
            return;
        boolean alles = full;
        Runnable write = () -> schreibe(rows, alles);
        if (sync) {
            // Runs on the calling thread and returns only after the write and flush.
            write.run();
            return;
        }
        try {
            // After handing rows to the executor, this thread no longer touches that map.
            writer.execute(write);
        } catch (RejectedExecutionException stopping) {
            // The writer no longer takes work -> the next save writes everything.
            writeFailed = true;
        }
    }

    private void schreibe(Map<String, Map<String, String>> rows, boolean full) {
        try {
            // Each row is written, then one flush; writeFailed clears only when every write and
            // the flush of a full batch succeed - a partial batch may lack the failed batch's rows.
            rows.forEach((key, fields) -> storage.write(NS, key, fields));
            storage.flush();
            if (full)
                writeFailed = false;
        } catch (RuntimeException broken) {
            // Everything goes in again with the next batch.
            writeFailed = true;
            plugin.getLogger().log(Level.SEVERE,
                    "Could not save shard balances - the next save will write everything again", broken);
        }
    }

    // ---- the suite import ----

    /**
     * Takes on the point balances from the SKCore players.yml as shards - only as long as the marker
     * file data/suite-import.done does not exist. Money is NOT transferred.
     */
    private void uebernehmeSuite() {
        // While this marker exists, the import is skipped on every load.
        File marker = new File(plugin.getDataFolder(), "data/suite-import.done");
        if (marker.exists())
            return;
        // The source file is looked up under the parent folder of this plugin's data folder.
        File suitePlayers = new File(plugin.getDataFolder().getParentFile(), "SKCore/data/players.yml");
        if (!suitePlayers.isFile())
            return;
        YamlConfiguration data = YamlConfiguration.loadConfiguration(suitePlayers);
        // Players who already have an account row keep it; only the others are imported.
        Set<String> stored = storage.readAll(NS).keySet();
        int count = 0;
        // Only top-level keys that parse as player ids are imported; any other key is skipped.
        for (String key : data.getKeys(false)) {
            ConfigurationSection entry = data.getConfigurationSection(key);
            if (entry == null)
                continue;
            try {
                UUID.fromString(key);
            } catch (IllegalArgumentException broken) {
                continue;
            }
            if (stored.contains(key))
                continue;
            long points = entry.getLong("points", 0L);
            String name = entry.getString("name", "");
            // An entry with no points and no name is skipped; one with a name but 0 points is
            // imported with 0 shards.
            if (points <= 0 && (name == null || name.isEmpty()))
                continue;
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put(F_NAME, name == null ? "" : name);
            // Negative points are stored as 0, the level always as 0, and no booster fields are
            // written.
            fields.put(F_SHARDS, String.valueOf(Math.max(0L, points)));
            fields.put(F_LEVEL, "0");
            storage.write(NS, key, fields);
            count++;
        }
        // Flushed even when nothing was imported.
        storage.flush();
        try {
            marker.getParentFile().mkdirs();
            // The marker is written even with a count of 0, so an empty source is not read again;
            // if writing fails, the import runs again on the next load.
            Files.writeString(marker.toPath(),
                    "Imported " + count + " point balances from SKCore/data/players.yml as shards.\n"
                            + "Money was not imported - it belongs to your economy plugin.\n"
                            + "Delete this file to import again.\n", StandardCharsets.UTF_8);
        } catch (IOException broken) {
            plugin.getLogger().warning("Could not write data/suite-import.done: " + broken
                    + " - the SKCore import will run again on the next start.");
        }
        if (count > 0)
            plugin.getLogger().info("Took " + count + " point balances over from the SKCore player database as shards.");
    }
}
