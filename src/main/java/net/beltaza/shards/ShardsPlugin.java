/*
 * Runs a play-to-earn currency: start loads three menu files, the settings, a storage-backed
 * account store and purchase counts, the shop categories, listeners and commands, then starts the
 * repeating timers; stop undoes this in reverse and drains the save thread before the final saves.
 * The earning timer hops each online player to their entity thread for award, and zonenTakt pays
 * players inside the zone on their own due times; both end in auszahlen, which adds the level
 * bonus and applies the booster. Shop buys, payments, level upgrades and boosters change the
 * ShardsStore, save at once, and only then message the player through werte and tell. reload
 * re-reads the configs and restarts the timers but leaves the stored accounts alone.
 */
package net.beltaza.shards;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.beltaza.shards.lib.config.ConfigFile;
import net.beltaza.shards.lib.economy.EconomyHook;
import net.beltaza.shards.lib.gui.MenuConfig;
import net.beltaza.shards.lib.gui.MenuListener;
import net.beltaza.shards.lib.gui.Menus;
import net.beltaza.shards.lib.platform.Players;
import net.beltaza.shards.lib.platform.Scheduler;
import net.beltaza.shards.lib.storage.Storage;
import net.beltaza.shards.lib.storage.StorageFactory;
import net.beltaza.shards.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;

/**
 * SKShards - the server currency your players <b>earn by playing</b>.
 *
 * <p>Every earning interval a player gets a little credit (with separate
 * amounts for AFK players and inside special zones); with that he buys
 * <i>entries</i> in the shop, pays other players and levels his income via
 * upgrades.</p>
 *
 * <p>On Folia the per-player work hops to the entity thread through
 * {@link net.beltaza.shards.lib.platform.Scheduler}.</p>
 */
public final class ShardsPlugin extends ShardsBase {

    /** How the player pays for repeated levels. */
    private enum LevelCurrency { SHARDS, VAULT }

    /** Which worlds may credit currency. */
    private enum WorldMode { ALL, WHITELIST, BLACKLIST }

    /**
     * Holds balances, levels, boosters and the leaderboard snapshot. It is created in start after
     * storage and stays null until then, which is why stop checks it.
     */
    private ShardsStore store;
    /**
     * Backend shared by store and purchases. stop closes it only after both have made their final
     * save.
     */
    private Storage storage;
    /**
     * One thread shared by the store and the purchase counts, so their queued writes run one at a
     * time in the order they were submitted. stop shuts it down and waits for it before the final
     * saves.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(runnable ->
            new Thread(runnable, "SKShards-Save"));

    /**
     * Per-entry purchase counters. bought reads them and returns 0 while this is null; ausfuehren
     * increments them only after every command succeeded.
     */
    private PurchaseCounts purchases;
    /**
     * Registered as a listener in start. configurePrompt sets its cancel words and timeout on
     * start and on every reload.
     */
    private ChatPrompt prompt;
    /**
     * Replaced by a new instance on each applySettings, built from the sounds section.
     */
    private Sounds sounds;
    // Each menu file becomes a MenuConfig.
    private MenuConfig mainMenu;
    private MenuConfig upgradeMenu;
    private MenuConfig payMenu;
    /**
     * AFK tracker registered as a listener. applySettings configures it; award and zonenTakt query
     * away and changed on it.
     */
    private Activity activity;
    /**
     * Zone membership test, loaded from the zone section on each applySettings.
     */
    private ZoneSet zone;
    /**
     * Reloaded with the current earning interval and restarted on every startTimers.
     */
    private ZoneCountdown countdown;

    /**
     * Backing files for the three menus. reload re-reads them before applySettings builds new
     * MenuConfig objects from them.
     */
    private ConfigFile mainMenuFile;
    private ConfigFile payMenuFile;
    private ConfigFile upgradeMenuFile;
    /**
     * Handles to the repeating tasks. stopTimers cancels and nulls them, so startTimers can run
     * again on reload without doubling any task.
     */
    private Scheduler.Task earnTask;
    private Scheduler.Task zoneTask;
    private Scheduler.Task saveTask;
    private Scheduler.Task topTask;
    /**
     * Ids map to categories in ascending gui-slot order, because loadCategories sorts the list
     * before inserting. category lowercases the id it looks up, so only ids stored in lowercase
     * can be found that way.
     */
    private final Map<String, ShopCategory> categories = new LinkedHashMap<>();
    /** Permissions bought whose grant the permission plugin has not reported yet. */
    private final Map<UUID, Set<String>> justBought = new ConcurrentHashMap<>();
    /** Last successful {@code /shards pay} per player, for the optional cooldown. */
    private final Map<UUID, Long> lastPayAt = new ConcurrentHashMap<>();

    // ----- settings ----------------------------------------------------------

    private String currencyName = "Shards";

    /**
     * Exposed to messages as the currency_single placeholder; currencyName feeds currency and the
     * refund log.
     */
    private String currencySingle = "Shard";


    /**
     * Gates both the interval round in tick and the per-second zone round in zonenTakt.
     */
    private boolean earnEnabled;

    /**
     * At least 5 after applySettings. It is used twice: as the earning timer period in ticks
     * (times 20) and as the zone payout interval in milliseconds (times 1000).
     */
    private int earnIntervalSeconds;

    /**
     * Floor rate for rateFor, never negative; a permission rate replaces it only when the rate is
     * higher.
     */
    private long earnAmount;

    /**
     * Immutable map from permission node to amount, built by rates.
     */
    private Map<String, Long> earnRates = Map.of();

    /**
     * Read together with worldList by worldAllowed. Unknown mode strings fall back to ALL.
     */
    private WorldMode worldMode = WorldMode.ALL;

    /**
     * Lowercased on load, so the world check in worldAllowed ignores case.
     */
    private List<String> worldList = List.of();


    /**
     * Base used by award for AFK players. At 0, award returns before auszahlen, so an AFK player
     * gets no level bonus either.
     */
    private long afkAmount;


    /**
     * When on, award skips players inside the zone and zonenTakt pays them instead.
     */
    private boolean zoneEnabled;

    /**
     * Base handed to auszahlen by zonenTakt; the level bonus and booster are still added.
     */
    private long zoneAmount;

    /**
     * True pays AFK players in the zone as well; false skips a zone payout while the player is
     * away, although their due time still moves on.
     */
    private boolean zoneIgnoreAfk;


    /**
     * Checked by upgrade before anything else, and exposed to menus through levelsEnabled.
     */
    private boolean levelsEnabled;

    /**
     * upgrade refuses once the stored level reaches this value; 0 blocks every upgrade.
     */
    private int maxLevel;

    /**
     * Added once per level to the base of every payout and to the displayed rate.
     */
    private long levelAmount;

    /**
     * At least 1.0; it is the price of the first level in levelCost.
     */
    private double levelBaseCost;

    /**
     * Compound growth per level in levelCost; 0 makes every level cost the base price.
     */
    private double levelCostPercent;

    /**
     * Chooses between economy withdraw and store.buyLevelWithShards in upgrade. Unknown strings
     * fall back to SHARDS.
     */
    private LevelCurrency levelCurrency = LevelCurrency.SHARDS;

    /**
     * When true, every successful upgrade is also broadcast server-wide.
     */
    private boolean levelAnnounce;


    /**
     * booster refuses when this is off, when the multiplier is not above 1 or above boosterMax,
     * and when hours is not positive or exceeds boosterMaxHours.
     */
    private boolean boosterEnabled;

    private double boosterMax;

    private int boosterMaxHours;


    /**
     * First check in pay; the remaining pay fields are only consulted when it is on.
     */
    private boolean payEnabled;

    /**
     * At least 1, so zero and negative amounts are always refused.
     */
    private long payMinimum;

    /**
     * 0 means no upper limit, since pay only checks the maximum when it is positive.
     */
    private long payMaximum;

    private boolean payAllowSelf;

    /**
     * Clamped to 0..100 and taken off what the receiver gets, never off what the payer pays.
     */
    private double payTaxPercent;

    private boolean payRequireOnline;

    /**
     * Milliseconds, converted from the seconds setting; 0 disables the cooldown.
     */
    private long payCooldownMillis;


    /**
     * Read from outside through shopEnabled.
     */
    private boolean shopEnabled;

    /**
     * Created in start after the shards command has been bound.
     */
    private ShopCommand shopCommand;


    /**
     * Number of entries passed to store.rebuildTop at start and on every refresh.
     */
    private int leaderboardSize;

    /**
     * At least 10 seconds; it sets the period of the leaderboard task.
     */
    private int leaderboardRefresh;

    // ==========================================================================

    @Override
    protected void start() {
        // The menu files are loaded before applySettings because it builds the MenuConfig objects
        // from them, and activity, zone and countdown exist first because applySettings configures
        // them.
        this.mainMenuFile = new ConfigFile(this, "menu-shards.yml").load(true);
        this.payMenuFile = new ConfigFile(this, "menu-pay.yml").load(true);
        this.upgradeMenuFile = new ConfigFile(this, "menu-upgrade.yml").load(true);

        this.activity = new Activity();
        this.zone = new ZoneSet(this, "zone");
        this.countdown = new ZoneCountdown(this);
        applySettings();

        // Storage is built from the storage section once per start; reload never rebuilds it, so
        // storage settings take effect only on the next start.
        this.storage = StorageFactory.baue(this, config().yaml().getConfigurationSection("storage"));
        this.store = new ShardsStore(this, storage, writer);
        // The leaderboard is built right after loading, so placeholders and menus have a snapshot
        // before the first refresh timer fires.
        store.load();
        store.rebuildTop(leaderboardSize);

        // Shares the backend and the save thread with the store, so account and purchase writes
        // are queued in one order.
        this.purchases = new PurchaseCounts(this, storage, writer);
        purchases.load();

        // Also registers the shop permission nodes, which needs the categories to be loaded first.
        loadCategories();
        this.prompt = new ChatPrompt(this);
        configurePrompt();

        // Listeners are registered only once the store, activity and prompt exist, so no event
        // sees a null field.
        getServer().getPluginManager().registerEvents(activity, this);
        getServer().getPluginManager().registerEvents(prompt, this);
        getServer().getPluginManager().registerEvents(new ShardsListener(this), this);
        getServer().getPluginManager().registerEvents(new MenuListener(this), this);

        // The expansion needs the store - register it only after it exists.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            if (ShardsPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skshards_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }

        // One instance serves as both executor and tab completer.
        ShardsCommand command = new ShardsCommand(this);
        bind("shards", command, command);
        this.shopCommand = new ShopCommand(this);
        bind("shop", shopCommand, shopCommand);

        // Timers start last, so no earning or save round can run against a half-built plugin.
        startTimers();
        getLogger().info("Shards: " + store.size() + " accounts, "
                + categories.size() + " shop categories"
                + (Scheduler.folia() ? " (Folia)" : "") + ".");
        if (zoneEnabled) {
            getLogger().info(zone.describe());
        }

    }

    /** The shop command instance. */
    ShopCommand shopCommand() {
        return shopCommand;
    }

    private void bind(String name, CommandExecutor executor, TabCompleter completer) {
        // getCommand returns null for a command not declared in plugin.yml; warning and returning
        // avoids a NullPointerException on the setters.
        if (getCommand(name) == null) {
            getLogger().warning("Command /" + name + " is missing from plugin.yml.");
            return;
        }
        getCommand(name).setExecutor(executor);
        getCommand(name).setTabCompleter(completer);
    }

    /**
     * (Re)starts all repeating tasks through the {@link Scheduler} wrappers.
     * Earnings additionally hop per player to their entity thread (crediting
     * a player means touching their region).
     */
    private void startTimers() {
        // Cancelling first makes a reload replace the running tasks instead of adding a second
        // set.
        stopTimers();

        // Earnings tick: one round per interval, one hop per online player.
        long earnTicks = Math.max(1, earnIntervalSeconds) * 20L;
        // Delay and period are both the interval in ticks: for example 60 seconds times 20 gives
        // 1200 ticks.
        this.earnTask = Scheduler.timer(this, this::tick, earnTicks, earnTicks);
        // The countdown is rebuilt from the zone section on each restart, so it follows a changed
        // interval.
        countdown.load(config().yaml().getConfigurationSection("zone"), earnIntervalSeconds);
        countdown.start();

        // Zone earnings run per player on a one-second takt, each player with
        // his own due time counted from when he entered the zone.
        this.zoneTask = Scheduler.timer(this, this::zonenTakt, 20L, 20L);


        // Safety net: periodically write accounts and purchase counts.
        long saveTicks = Math.max(30, config().yaml().getInt("data.save-interval-seconds", 300)) * 20L;
        // The save period is at least 30 seconds; the default of 300 seconds becomes 6000 ticks.
        this.saveTask = Scheduler.timer(this, () -> {
            store.save(false, false);
            purchases.save(false, false);
        }, saveTicks, saveTicks);

        // Leaderboard snapshot for the seconds in between.
        long topTicks = Math.max(10, leaderboardRefresh) * 20L;
        // The refresh period is at least 10 seconds, so the top list is rebuilt at most once every
        // 200 ticks.
        this.topTask = Scheduler.timer(this, () -> store.rebuildTop(leaderboardSize),
                topTicks, topTicks);
    }

    private void stopTimers() {
        // The zone task is cancelled on its own; the array then covers the other three, and all
        // handles are nulled so a later startTimers begins clean.
        if (zoneTask != null) { zoneTask.cancel(); zoneTask = null; }
        for (Scheduler.Task task : new Scheduler.Task[]{earnTask, saveTask, topTask}) {
            if (task != null) {
                task.cancel();
            }
        }
        earnTask = saveTask = topTask = null;
    }

    @Override
    protected void stop() {
        // Plugin menus are closed before anything shuts down, so none of them stays open over a
        // store that is about to be saved and closed.
        closeOpenMenus();
        stopTimers();

        // Drain the writer first or the backend is closed out from under its last writes.
        writer.shutdown();
        try {
            // On timeout only a warning is logged; the final synchronous saves below still run.
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                getLogger().warning("A pending shard save did not finish within 10s.");
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that awaitTermination cleared, and then carries on with
            // the saves.
            Thread.currentThread().interrupt();
        }
        // These fields are null when start never got this far, hence the checks.
        if (store != null) {
            store.save(true, true);
        }
        if (purchases != null) {
            purchases.save(true, true);
        }
        // Flushed and closed only after both final saves, since both write through this backend.
        if (storage != null) {
            storage.flush();
            storage.close();
        }
        // Drops every listener registered in start, including the activity and prompt listeners.
        HandlerList.unregisterAll(this);
    }

    private void closeOpenMenus() {
        // Closes every open inventory whose holder is one of the five menu types built by this
        // plugin.
        Menus.closeAll(this, holder ->
                holder instanceof ShardsMenu
                        || holder instanceof PayMenu
                        || holder instanceof UpgradeMenu
                        || holder instanceof ShopMenu
                        || holder instanceof ShopCategoryMenu);
    }

    // ==========================================================================
    //  reload
    // ==========================================================================

    /**
     * Re-reads config, shop and menus without touching stored accounts.
     *
     * <p>The sequence matters. Open menus are created from the current shop and
     * settings, so they must not stay open across the reload. Storage is unchanged:
     * this command reloads behavior around it.</p>
     */
    public void reload() {
        // Menus close first because they were built from the old shop and settings.
        closeOpenMenus();

        // The config and the menu files are re-read before applySettings so it sees the new
        // values; categories, prompt and timers follow, and timers come last so they pick up the
        // new interval.
        config().load(true);
        mainMenuFile.load(true);
        payMenuFile.load(true);
        upgradeMenuFile.load(true);

        applySettings();
        loadCategories();
        configurePrompt();
        startTimers();
    }

    private void configurePrompt() {
        // An empty list falls back to the single word cancel; the timeout defaults to 30 seconds.
        List<String> words = config().yaml().getStringList("input.cancel-words");
        prompt.configure(
                words.isEmpty() ? List.of("cancel") : words,
                config().yaml().getInt("input.timeout-seconds", 30));
    }

    /**
     * Reads every tunable value from settings.yml.
     */
    private void applySettings() {
        // Every numeric value is clamped on read, so a bad config yields a usable minimum instead
        // of a zero or negative setting.
        var yaml = config().yaml();

        currencyName = yaml.getString("currency.name", "Shards");
        currencySingle = yaml.getString("currency.name-single", "Shard");

        earnEnabled = yaml.getBoolean("earning.enabled", true);
        // For example, a configured 2 seconds becomes 5.
        earnIntervalSeconds = Math.max(5, yaml.getInt("earning.interval-seconds", 60));
        earnAmount = Math.max(0, yaml.getLong("earning.amount", 1));
        earnRates = rates(yaml.getConfigurationSection("earning.rates"));

        // enumOf trims and uppercases, so " whitelist " becomes WHITELIST; an unknown word gives
        // ALL.
        worldMode = enumOf(WorldMode.class, yaml.getString("earning.worlds.mode", "ALL"), WorldMode.ALL);
        worldList = yaml.getStringList("earning.worlds.list").stream()
                .map(s -> s.toLowerCase(Locale.ROOT)).toList();

        afkAmount = Math.max(0, yaml.getLong("afk.amount", 0));
        activity.configure(
                yaml.getBoolean("afk.enabled", true),
                yaml.getInt("afk.after-minutes", 5),
                yaml.getBoolean("afk.count-looking", true),
                yaml.getBoolean("afk.count-walking", true),
                yaml.getBoolean("afk.ignore-passive-movement", true),
                yaml.getString("afk.exempt-permission", "skshards.afk.exempt"));

        zoneEnabled = yaml.getBoolean("zone.enabled", false);
        zoneAmount = Math.max(0, yaml.getLong("zone.amount", 1));
        zoneIgnoreAfk = yaml.getBoolean("zone.ignore-afk", true);
        zone.load(yaml.getConfigurationSection("zone"));

        levelsEnabled = yaml.getBoolean("levels.enabled", true);
        // A configured -3 becomes 0, which blocks every upgrade.
        maxLevel = Math.max(0, yaml.getInt("levels.max-level", 100));
        levelAmount = Math.max(0, yaml.getLong("levels.amount-per-level", 1));
        // A configured 0.5 becomes 1.0.
        levelBaseCost = Math.max(1.0, yaml.getDouble("levels.base-cost", 100));
        levelCostPercent = Math.max(0.0, yaml.getDouble("levels.cost-increase-percent", 25));
        levelCurrency = enumOf(LevelCurrency.class,
                yaml.getString("levels.currency", "SHARDS"), LevelCurrency.SHARDS);
        levelAnnounce = yaml.getBoolean("levels.announce", true);

        boosterEnabled = yaml.getBoolean("booster.enabled", true);
        boosterMax = Math.max(1.0, yaml.getDouble("booster.max-multiplier", 10));
        boosterMaxHours = Math.max(1, yaml.getInt("booster.max-hours", 168));

        payEnabled = yaml.getBoolean("pay.enabled", true);
        payMinimum = Math.max(1, yaml.getLong("pay.minimum", 1));
        payMaximum = Math.max(0, yaml.getLong("pay.maximum", 0));
        payAllowSelf = yaml.getBoolean("pay.allow-self", false);
        // For example 150 becomes 100, and -5 becomes 0.
        payTaxPercent = Math.min(100.0, Math.max(0.0, yaml.getDouble("pay.tax-percent", 0)));
        payRequireOnline = yaml.getBoolean("pay.require-online", false);
        // Multiplied with 1000L, so the product is computed as a long.
        payCooldownMillis = Math.max(0, yaml.getInt("pay.cooldown-seconds", 0)) * 1000L;

        shopEnabled = yaml.getBoolean("shop.enabled", true);

        leaderboardSize = Math.max(1, yaml.getInt("leaderboard.size", 100));
        leaderboardRefresh = Math.max(10, yaml.getInt("leaderboard.refresh-seconds", 60));

        // A new Sounds object per call, so a reload picks up changed sounds.
        sounds = new Sounds(yaml.getConfigurationSection("sounds"));

        // All three menus read their layout from the same menu.layout path of their own file.
        mainMenu = MenuConfig.load(mainMenuFile.yaml(), "menu.layout", getLogger());
        payMenu = MenuConfig.load(payMenuFile.yaml(), "menu.layout", getLogger());
        upgradeMenu = MenuConfig.load(upgradeMenuFile.yaml(), "menu.layout", getLogger());
    }

    private static <E extends Enum<E>> E enumOf(Class<E> type, String raw, E fallback) {
        // A missing setting and an unknown word both give the fallback, so a typo never stops the
        // load.
        if (raw == null) {
            return fallback;
        }
        try {
            return Enum.valueOf(type, raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }

    /**
     * Reads {@code earning.rates} as a simple permission -> amount map.
     */
    private Map<String, Long> rates(ConfigurationSection section) {
        // A missing section means no permission rates at all, leaving earnAmount for everyone.
        if (section == null) {
            return Map.of();
        }
        Map<String, Long> result = new LinkedHashMap<>();
        // getKeys(true) walks nested paths: for vip: {gold: 5} it yields vip and vip.gold. vip is
        // a section and is skipped, and vip.gold is kept as the permission node with rate 5.
        for (String key : section.getKeys(true)) {
            if (section.isConfigurationSection(key)) {
                continue;
            }
            // The default of -1 catches non-numbers; negative numbers are also rejected with the
            // same warning.
            long amount = section.getLong(key, -1);
            if (amount < 0) {
                getLogger().warning("earning.rates." + key + " is not a number - ignored.");
                continue;
            }
            result.put(key, amount);
        }
        // Map.copyOf makes the map immutable and does not keep insertion order, which rateFor does
        // not need because it takes the maximum.
        return Map.copyOf(result);
    }

    // --- shop -----------------------------------------------------------------

    private void loadCategories() {
        // Cleared first, so categories whose files were removed disappear on reload.
        categories.clear();

        File folder = new File(getDataFolder(), "categories");
        // Defaults are written only when the folder is missing entirely; deleting one of those
        // files later does not bring it back.
        if (!folder.exists()) {
            // First boot: write the bundled default categories.
            folder.mkdirs();
            for (String name : new String[]{"keys.yml", "ranks.yml", "cosmetics.yml"}) {
                shared("categories/" + name).load(false);
            }
        }
        File[] files = folder.listFiles((dir, name) ->
                name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        // listFiles returns null when the path is not a readable directory; the categories then
        // stay empty and no permissions are registered.
        if (files == null) {
            return;
        }

        List<ShopCategory> loaded = new ArrayList<>();
        for (File file : files) {
            // A file that ShopCategory.load returns null for is skipped.
            ShopCategory category = ShopCategory.load(file, getLogger());
            if (category != null) {
                loaded.add(category);
            }
        }
        // Sorting by slot before inserting makes the map's iteration order the display order. A
        // later file with an id already present replaces its value but keeps the first one's
        // position.
        loaded.sort(Comparator.comparingInt(ShopCategory::slot));
        for (ShopCategory category : loaded) {
            categories.put(category.id(), category);
        }
        registerPermissions();
    }

    /**
     * Registers the permissions of all shop entries as default-false
     * permissions, so they show up in management tools and get autocompletion.
     */
    private void registerPermissions() {
        // Entries without a node are skipped. A node is added only when the server does not know
        // it yet, because addPermission rejects a node that already exists.
        for (ShopCategory category : categories.values()) {
            for (ShopEntry entry : category.entries()) {
                String node = entry.permission();
                if (node == null || node.isEmpty()) {
                    continue;
                }
                if (getServer().getPluginManager().getPermission(node) == null) {
                    getServer().getPluginManager().addPermission(new Permission(node,
                            "Owns '" + Text.strip(entry.name()) + "' from the shard shop",
                            PermissionDefault.FALSE));
                }
            }
        }
    }

    /** All shop categories in display order. */
    public List<ShopCategory> categories() {
        // A copy, so callers cannot change the map.
        return new ArrayList<>(categories.values());
    }

    /** Looks up a category by id (case-insensitive). */
    public ShopCategory category(String id) {
        // A null id gives null instead of throwing.
        return id == null ? null : categories.get(id.toLowerCase(Locale.ROOT));
    }

    /** The category whose gui-slot is {@code slot}, or null. */
    public ShopCategory categoryAt(int slot) {
        // Linear scan in slot order; with duplicate slots, the first category in slot order wins.
        for (ShopCategory category : categories.values()) {
            if (category.slot() == slot) {
                return category;
            }
        }
        return null;
    }


    /** How often someone bought {@code entry} so far. */
    public long bought(ShopEntry entry) {
        // 0 before purchases exists.
        return purchases == null ? 0 : purchases.get(entry);
    }

    /**
     * Does the player already own this entry?
     *
     * <p>Decided by the entry's permission node. <b>Repeatable</b> entries
     * are never owned, so this is always {@code false} there.</p>
     *
     * <p>A granted permission may show up with a delay - for that gap the
     * plugin remembers its own purchases: a click in that window is then
     * "already yours" instead of bought twice. The remembered node is
     * dropped as soon as the player reports the permission.</p>
     */
    public boolean owns(Player player, ShopEntry entry) {
        // Repeatable entries are never owned.
        if (entry.repeatable()) {
            return false;
        }
        // The remembered set is fetched before the permission check, so a node the player now
        // really has can be cleaned out of it.
        Set<String> fresh = justBought.get(player.getUniqueId());
        // Once the real permission shows up, the remembered node is dropped, and the player's
        // entry is removed when empty so the map does not grow.
        if (player.hasPermission(entry.permission())) {
            if (fresh != null) {
                fresh.remove(entry.permission());
                if (fresh.isEmpty()) {
                    justBought.remove(player.getUniqueId());
                }
            }
            return true;
        }
        // A node bought a moment ago still counts as owned while the permission has not arrived.
        return fresh != null && fresh.contains(entry.permission());
    }

    /**
     * Goes through with the buy: takes the price, dispatches the commands as
     * the console, updates nothing visual itself - that is the menu's trade.
     *
     * @return {@code false} on a refusal or a failed command. On Folia the
     *         commands run later on the global thread, so {@code true} only
     *         means the buy was handed over.
     */
    public boolean buy(Player player, ShopEntry entry) {
        // Checked before charging, so a second click never takes money twice.
        if (owns(player, entry)) {
            tell(player, "already-owned", werte(player, Map.of("item", Text.strip(entry.name()))));
            return false;
        }

        long price = entry.price();
        // A free entry skips the balance step entirely.
        if (price > 0) {
            // take returns false without charging when the balance is short.
            if (!store.take(player.getUniqueId(), price)) {
                // Worked from the balance after the failed take: price 500 and balance 320 give
                // missing 180. The max guards against a balance that changed in between.
                long missing = price - store.balance(player.getUniqueId());
                refuse(player, "cannot-afford", werte(player, Map.of(
                        "item", Text.strip(entry.name()),
                        "price", EconomyHook.formatExact(price),
                        "missing", EconomyHook.formatExact(Math.max(0, missing)))));
                return false;
            }
        }

        // Copied so the default grant command is never added to the entry's own list.
        List<String> commands = new ArrayList<>(entry.commands());
        // A non-repeatable entry without commands gets the configured grant command. A repeatable
        // entry without commands dispatches nothing and still counts as a successful purchase.
        if (!entry.repeatable() && commands.isEmpty()) {
            // Default path: grant the permission via the configured grant command.
            commands.add(config().yaml().getString("shop.grant-command",
                    "lp user %player% permission set %permission% true"));
        }
        // The node is remembered before dispatch, so a click during the grant delay is answered as
        // already owned.
        if (!entry.repeatable()) {
            justBought.computeIfAbsent(player.getUniqueId(), u -> ConcurrentHashMap.newKeySet())
                    .add(entry.permission());
        }
        // Placeholders are filled here on the calling thread, so the global task needs neither the
        // player name nor the entry again.
        List<String> resolved = new ArrayList<>(commands.size());
        for (String command : commands) {
            resolved.add(Text.apply(command, Map.of(
                    "player", player.getName(), "permission", entry.permission())));
        }

        // Without Folia the commands run right now, and their real result is returned.
        if (!Scheduler.folia()) {
            return ausfuehren(player, entry, price, resolved);
        }
        // Klick im GUI -> zurueck ins Globale, die Commands samt Entlohnung laufen dort.
        Scheduler.global(this, () -> ausfuehren(player, entry, price, resolved));
        return true;
    }

    /** Runs the resolved commands as the console; refunds the price if one fails. */
    private boolean ausfuehren(Player player, ShopEntry entry, long price, List<String> commands) {
        // The loop stops at the first command that is unknown or throws; dispatchCommand returns
        // false for a command the server does not know.
        String failure = null;
        for (String command : commands) {
            try {
                if (!Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command)) {
                    failure = "'" + command + "' is not a command this server knows";
                }
            } catch (RuntimeException ex) {
                failure = "'" + command + "' threw " + ex;
            }
            if (failure != null) {
                break;
            }
        }
        if (failure != null) {

            // Refunded only when something was charged.
            if (price > 0) {
                store.add(player.getUniqueId(), price);
            }
            // The remembered node is dropped again, so the failed entry is no longer shown as
            // owned.
            if (!entry.repeatable()) {
                Set<String> fresh = justBought.get(player.getUniqueId());
                if (fresh != null) {
                    fresh.remove(entry.permission());
                }
            }
            getLogger().severe("The command behind '" + entry.id() + "' failed for "
                    + player.getName() + " - the " + currencyName
                    + " were refunded: " + failure);
            // The message and the redraw are sent through beimSpieler, because on Folia this runs
            // on the global thread.
            beimSpieler(player, () -> {
                refuse(player, "purchase-failed",
                        werte(player, Map.of("item", Text.strip(entry.name()))));
                neuZeichnen(player);
            });
            return false;
        }
        // Counted only after every command succeeded.
        purchases.increment(entry);
        // Save before the thanks go out.
        store.save(false, false);
        purchases.save(false, false);
        // The thanks and the sound are sent only after both saves have been queued.
        beimSpieler(player, () -> {
            tell(player, "bought", werte(player, Map.of(
                    "item", Text.strip(entry.name()),
                    "price", EconomyHook.formatExact(price))));
            sounds.play(player, "bought");
        });
        return true;
    }

    /**
     * Runs {@code work} for {@code player}: directly on Paper, on the
     * player's entity thread on Folia - and there only if the player is
     * still online.
     */
    private void beimSpieler(Player player, Runnable work) {
        // On Paper the caller already holds the main thread, so the work runs inline.
        if (!Scheduler.folia()) {
            work.run();
            return;
        }

        // atEntity may throw for a player who has left; that is logged at fine level only and the
        // work is dropped.
        try {
            Scheduler.atEntity(this, player, () -> {
                if (player.isOnline()) {
                    work.run();
                }
            });
        } catch (RuntimeException ex) {
            getLogger().fine("Shard shop: " + player.getName() + " is gone: " + ex);
        }
    }

    /**
     * Redraw after a failed buy on Folia - only when the player's open
     * inventory is still a shop category menu.
     */
    private void neuZeichnen(Player player) {
        // Only on Folia, and only when the top inventory's holder is still a ShopCategoryMenu, so
        // any other view the player has opened is left untouched.
        if (Scheduler.folia()
                && player.getOpenInventory().getTopInventory().getHolder()
                instanceof ShopCategoryMenu menu) {
            menu.refresh();
        }
    }

    /** Runs the commands behind an owned entry in the name of the player. */
    public void use(Player player, ShopEntry entry) {
        // Dispatched as the player rather than the console, so the player's own permissions apply;
        // failures are not checked.
        for (String command : entry.ownedCommands()) {
            Bukkit.dispatchCommand(player, Text.apply(command, Map.of(
                    "player", player.getName(), "permission", entry.permission())));
        }
    }

    // ==========================================================================
    //  earnings
    // ==========================================================================

    /**
     * One earning round over all online players; every credit runs on the
     * player's entity thread.
     */
    private void tick() {
        // When earning is off, no per-player hops are scheduled at all.
        if (!earnEnabled) {
            return;
        }
        // One hop per online player, so each credit runs on the thread that owns that player.
        for (Player player : Bukkit.getOnlinePlayers()) {
            Scheduler.atEntity(this, player, () -> award(player));
        }
    }

    /**
     * The regular payout of one player. Players inside the zone are skipped
     * here (the zone takt pays them); AFK players get the AFK amount.
     */
    private void award(Player player) {
        // The player may have left between scheduling and running.
        if (!player.isOnline()) {
            return;
        }
        UUID uuid = player.getUniqueId();

        // Records the current name, so lookup can later find this player offline.
        store.remember(uuid, player.getName());

        // Players inside the zone return here, before the AFK messages; zonenTakt pays them on its
        // own schedule.
        boolean inZone = zoneEnabled && zone.contains(player.getLocation());
        if (inZone) return;
        // A world excluded by the world filter yields no payout.
        if (!worldAllowed(player.getWorld())) {
            return;
        }

        // away is read before changed, and changed sends the back-again message for -1 and
        // now-away for 1.
        boolean away = activity.away(player);
        switch (activity.changed(player)) {
            case -1 -> tell(player, "back-again", werte(player, Map.of()));
            case 1 -> tell(player, "now-away", werte(player, Map.of()));
            default -> {}
        }

        // AFK players get afkAmount and everyone else their rateFor value.
        long base;
        if (inZone && (zoneIgnoreAfk || !away)) {
            base = zoneAmount;
        } else if (away) {
            base = afkAmount;
        } else {
            base = rateFor(player);
        }
        // A zero base ends the payout, so a level bonus is never paid on its own.
        if (base <= 0) {
            return;
        }

        auszahlen(player, base);
    }

    /**
     * The actual payout: base + level bonus (times booster) and the
     * {@code earned} message.
     */
    private void auszahlen(Player player, long base) {
        UUID uuid = player.getUniqueId();
        // Example: base 2, level 3 and levelAmount 1 give 5; a booster of 1.5 gives round(7.5) =
        // 8.
        long perInterval = base + store.level(uuid) * levelAmount;
        long actual = Math.round(perInterval * store.booster(uuid));
        if (actual <= 0) {
            return;
        }
        // add returns the new balance, which the earned message shows.
        long balance = store.add(uuid, actual);
        tell(player, "earned", werte(player, Map.of(
                "amount", EconomyHook.formatExact(actual),
                "shards", EconomyHook.formatExact(balance))));
    }

    /**
     * Effective <b>base</b> rate in shards per interval for a player, before
     * the level bonus and the booster: the highest matching single rate
     * (permission path to amount), at least {@code earning.amount}.
     */
    public long rateFor(Player player) {
        // Starts at earnAmount and checks a permission only when its rate is higher. With
        // earnAmount 1, vip 3 and mvp 5, a player holding only vip gets 3.
        long best = earnAmount;
        for (Map.Entry<String, Long> rate : earnRates.entrySet()) {
            if (rate.getValue() > best && player.hasPermission(rate.getKey())) {
                best = rate.getValue();
            }
        }
        return best;
    }

    /**
     * Effective rate <b>right now</b>: base rate plus the level bonus of the
     * player's current level, times the booster.
     */
    public long fullRate(Player player) {
        return rateAtLevel(player, store.level(player.getUniqueId()));
    }

    /**
     * Effective rate <b>at a chosen level</b>: base rate plus
     * {@code levels.amount-per-level} times the level, times the booster.
     * Negative levels count as 0; a base rate of 0 gives 0.
     *
     * @param level the level whose rate to compute (not clamped to max-level)
     */
    public long rateAtLevel(Player player, int level) {
        // Takes the base from rateFor regardless of AFK or zone state, so this is the display rate
        // and can differ from what award pays.
        long base = rateFor(player);
        if (base <= 0) {
            return 0;
        }
        // Example: base 2, level -4 counts as 0, giving 2 before the booster.
        long perInterval = base + Math.max(0, level) * levelAmount;
        return Math.round(perInterval * store.booster(player.getUniqueId()));
    }

    /** Checks the world against {@code earning.worlds}. */
    private boolean worldAllowed(World world) {
        // A null world or ALL always passes. Under WHITELIST only listed worlds pay; under
        // BLACKLIST every world except the listed ones pays.
        if (world != null && worldMode != WorldMode.ALL) {
            boolean listed = worldList.contains(world.getName().toLowerCase(Locale.ROOT));
            return worldMode == WorldMode.WHITELIST ? listed : !listed;
        }
        return true;
    }

    // ==========================================================================
    //  /shards pay - player to player
    // ==========================================================================

    /**
     * A resolved pay target.
     *
     * <p>{@code online} tells whether the target was found online.</p>
     */
    public record Target(UUID uuid, String name, boolean online) { }

    /**
     * Resolves a name. Online players win over the store. A name not seen on
     * this server cannot be found offline - failing closed beats paying the
     * wrong account.
     */
    public Target lookup(String name) {
        // An exact online name wins, and carries the player's current name.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return new Target(online.getUniqueId(), online.getName(), true);
        }
        // Falls back to the names the store has recorded; store.name supplies the name as stored.
        UUID uuid = store.findByName(name);
        if (uuid != null) {
            return new Target(uuid, store.name(uuid), false);
        }
        return null;
    }

    /**
     * Moves shards from {@code payer} to {@code target}.
     *
     * <p>Refusals are specific. {@code true} means the balances changed
     * (payer out, receiver in); the receiver's message arrives on the
     * receiver's entity thread.</p>
     */
    public boolean pay(Player payer, Target target, long amount) {
        // Checks run from plain settings to cooldown and balance, so a refusal always names the
        // first rule broken.
        if (!payEnabled) {
            refuse(payer, "pay-disabled", werte(payer, Map.of()));
            return false;
        }
        if (!payAllowSelf && target.uuid().equals(payer.getUniqueId())) {
            refuse(payer, "pay-self", werte(payer, Map.of()));
            return false;
        }
        // online reflects the moment of lookup, not the moment of payment.
        if (payRequireOnline && !target.online()) {
            refuse(payer, "pay-offline", werte(payer, Map.of("player", target.name())));
            return false;
        }
        if (amount < payMinimum) {
            refuse(payer, "pay-too-low", werte(payer,
                    Map.of("minimum", EconomyHook.formatExact(payMinimum))));
            return false;
        }
        // The maximum applies only when it is positive.
        if (payMaximum > 0 && amount > payMaximum) {
            refuse(payer, "pay-too-high", werte(payer,
                    Map.of("maximum", EconomyHook.formatExact(payMaximum))));
            return false;
        }

        long cooldown = cooldownLeft(payer.getUniqueId());
        if (cooldown > 0) {
            // Rounded up to whole seconds: 1500 ms shows 2.
            refuse(payer, "pay-cooldown", werte(payer,
                    Map.of("seconds", String.valueOf((cooldown + 999) / 1000))));
            return false;
        }

        // Example: amount 100 at 7.5% tax gives round(7.5) = 8, so the receiver gets 92 and the
        // payer pays 100.
        long received = amount - Math.round(amount * (payTaxPercent / 100.0));
        // transfer takes the full amount from the payer and credits the amount after tax; false
        // means the payer could not cover it.
        if (!store.transfer(payer.getUniqueId(), target.uuid(), amount, Math.max(0, received))) {
            refuse(payer, "not-enough", werte(payer, Map.of(
                    "amount", EconomyHook.formatExact(amount))));
            return false;
        }

        // One save per payment; a failed save is undone in memory.
        try {
            store.save(false, false);
        } catch (RuntimeException ex) {
            // Reversed with exactly the same four values passed to transfer.
            store.revert(payer.getUniqueId(), target.uuid(), amount, Math.max(0, received));
            getLogger().severe("Could not record a shard payment - it was undone: " + ex);
            refuse(payer, "pay-failed", werte(payer, Map.of(
                    "amount", EconomyHook.formatExact(amount))));
            return false;
        }
        // The cooldown starts only after the payment was saved.
        lastPayAt.put(payer.getUniqueId(), System.currentTimeMillis());
        // Keeps the target's name known for later offline lookups.
        store.remember(target.uuid(), target.name());

        tell(payer, "pay-sent", werte(payer, Map.of(
                "amount", EconomyHook.formatExact(amount),
                "player", target.name())));
        sounds.play(payer, "paid");

        // When self-pay is allowed the receiver can be the payer; that case gets no second
        // message.
        Player receiver = Bukkit.getPlayer(target.uuid());
        if (receiver != null && !receiver.equals(payer)) {
            // The placeholders are built on the payer's thread before the hop, and only the
            // message and sound run on the receiver's thread.
            Map<String, String> holders = werte(receiver, Map.of(
                    "amount", EconomyHook.formatExact(Math.max(0, received)),
                    "player", payer.getName()));
            Scheduler.atEntity(this, receiver, () -> {
                tell(receiver, "pay-received", holders);
                sounds.play(receiver, "received");
            });
        }
        return true;
    }

    /** Remaining cooldown in milliseconds; 0 when free. */
    private long cooldownLeft(UUID uuid) {
        // A cooldown of 0 and a player who never paid both leave nothing to wait.
        if (payCooldownMillis <= 0) {
            return 0;
        }
        Long last = lastPayAt.get(uuid);
        if (last == null) {
            return 0;
        }
        long passed = System.currentTimeMillis() - last;
        // Example: cooldown 10000 ms and 3500 ms passed leave 6500 ms.
        return passed >= payCooldownMillis ? 0 : payCooldownMillis - passed;
    }

    // ==========================================================================
    //  levels and booster
    // ==========================================================================

    /**
     * Cost of the next level: {@code base-cost * increase^current-level}. A
     * cost beyond the long range saturates at {@code Long.MAX_VALUE}.
     */
    public long levelCost(int currentLevel) {
        // Example: base 100 at 25% for level 2 gives 100 × 1.25² = 156.25, rounded to 156.
        double cost = levelBaseCost * Math.pow(1.0 + levelCostPercent / 100.0,
                Math.max(0, currentLevel));
        // Infinity or a value past the long range saturates, so such a level simply cannot be
        // afforded.
        if (!Double.isFinite(cost) || cost >= Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        // Never below 1, so a level is never free.
        return Math.max(1, Math.round(cost));
    }

    /**
     * Buys the next level.
     */
    public boolean upgrade(Player player) {
        if (!levelsEnabled) {
            refuse(player, "level-disabled", werte(player, Map.of()));
            return false;
        }
        UUID uuid = player.getUniqueId();
        // The level is read once; both payment paths pass it to the store as the expected current
        // level.
        int current = store.level(uuid);
        if (current >= maxLevel) {
            refuse(player, "level-max", werte(player, Map.of()));
            return false;
        }
        long cost = levelCost(current);

        // The money is withdrawn first and the level raised afterwards; if raiseLevel fails, the
        // money is deposited back and the upgrade is refused.
        if (levelCurrency == LevelCurrency.VAULT) {
            if (!economy().available()) {
                refuse(player, "no-economy", werte(player, Map.of()));
                return false;
            }
            if (!economy().withdraw(player, cost)) {
                refuse(player, "level-no-money", werte(player,
                        Map.of("price", EconomyHook.format(cost))));
                return false;
            }

            if (!store.raiseLevel(uuid, current)) {
                // The level changed in the meantime - give the money back.
                economy().deposit(player, cost);
                refuse(player, "level-too-expensive", werte(player,
                        Map.of("price", EconomyHook.format(cost))));
                return false;
            }
        } else {
            // A single store call checks the level and the balance and makes the change.
            if (!store.buyLevelWithShards(uuid, current, cost)) {
                refuse(player, "level-too-expensive", werte(player,
                        Map.of("price", EconomyHook.formatExact(cost))));
                return false;
            }
        }

        // One save for the level (and its payment) - right after the change, before the message.
        store.save(false, false);

        // VAULT prices use format and shard prices formatExact; the same values serve the player
        // message and the broadcast.
        Map<String, String> values = werte(player, Map.of("price",
                levelCurrency == LevelCurrency.VAULT
                        ? EconomyHook.format(cost) : EconomyHook.formatExact(cost)));
        tell(player, "level-up", values);
        sounds.play(player, "level-up");
        if (levelAnnounce) {
            broadcast("level-announce", values);
        }
        return true;
    }

    /**
     * Sets a booster (admin command).
     */
    public boolean booster(CommandSender sender, Target target, double multiplier, double hours) {
        // Every bound failure returns false silently; the caller is left to report it. A
        // multiplier of exactly 1.0 is refused.
        if (!boosterEnabled || multiplier <= 1.0 || multiplier > boosterMax
                || hours <= 0 || hours > boosterMaxHours) {
            return false;
        }
        // Example: 1.5 hours become 5,400,000 ms.
        long millis = Math.round(hours * 3_600_000L);
        store.booster(target.uuid(), multiplier, millis);
        store.save(false, false);

        // werte with null adds only the currency names to these extras.
        Map<String, String> values = werte(null, Map.of(
                "player", target.name(),
                "multiplier", trim(multiplier),
                "hours", trim(hours)));
        // Sent through message, so the sender gets no action bar.
        message(sender, "booster-given", values);
        Player online = Bukkit.getPlayer(target.uuid());
        if (online != null) {
            Scheduler.atEntity(this, online, () -> {
                tell(online, "booster-started", values);
                sounds.play(online, "booster");
            });
        }
        return true;
    }

    /** "2.0" -> "2", "1.5" stays; without a trailing ".0" in text. */
    public static String trim(double value) {
        // Whole finite values drop their ".0": 2.0 gives "2" and 1.5 stays "1.5". Infinity fails
        // isFinite and is printed as is.
        return value == Math.floor(value) && Double.isFinite(value)
                ? String.valueOf((long) value) : String.valueOf(value);
    }

    /** Remaining booster time as "1h 30m" / "25m". */
    public static String duration(long millis) {
        // Non-positive time gives an empty string. 5,400,000 ms is 90 minutes and gives "1h 30m";
        // anything under a minute gives "0m".
        if (millis <= 0) {
            return "";
        }
        long minutes = millis / 60_000;
        long hours = minutes / 60;
        return hours > 0 ? hours + "h " + minutes % 60 + "m" : minutes + "m";
    }

    // ==========================================================================
    //  messages
    // ==========================================================================

    /**
     * Standard-Platzhalter fuer eine Anzeige.
     */
    public Map<String, String> werte(Player player, Map<String, String> extra) {
        // Without a player only the two currency names are set. The extras are added last, so a
        // caller can override any default placeholder.
        Map<String, String> values = new HashMap<>();
        values.put("currency", currencyName);
        values.put("currency_single", currencySingle);
        if (player != null) {
            UUID uuid = player.getUniqueId();
            values.put("viewer", player.getName());
            values.put("shards", EconomyHook.formatExact(store.balance(uuid)));
            values.put("level", String.valueOf(store.level(uuid)));
            // Capped, so at max level next_level equals max_level.
            values.put("next_level", String.valueOf(
                    Math.min(maxLevel, store.level(uuid) + 1)));
            values.put("max_level", String.valueOf(maxLevel));
            // The displayed rate is fullRate, with level bonus and booster, not the AFK or zone
            // payout.
            values.put("rate", EconomyHook.formatExact(fullRate(player)));
            values.put("position", String.valueOf(store.position(uuid)));
            values.put("booster", trim(store.booster(uuid)));
            values.put("booster_time", duration(store.boosterLeft(uuid)));
        }
        values.putAll(extra);
        return values;
    }

    /** Chat line plus - for players - optional action-bar variant. */
    public void tell(CommandSender sender, String key, Map<String, String> values) {
        // The chat line always goes out. An action bar is added only for players and only when
        // action-bars.<key> is set.
        message(sender, key, values);
        if (!(sender instanceof Player player)) {
            return;
        }
        String bar = config().yaml().getString("action-bars." + key, "");
        if (bar != null && !bar.isEmpty()) {
            Text.actionBar(player, Text.apply(bar, values));
        }
    }

    public void tell(CommandSender sender, String key) {
        // Builds the player's placeholders itself; console senders get only the currency names.
        tell(sender, key, werte(sender instanceof Player p ? p : null, Map.of()));
    }

    /** Like {@link #tell} plus the {@code error} sound for the player side. */
    public void refuse(CommandSender sender, String key, Map<String, String> values) {
        // The error sound plays only for players.
        tell(sender, key, values);
        if (sender instanceof Player player) {
            sounds.play(player, "error");
        }
    }

    /** Server-wide notice - empty config, no announcement. */
    public void broadcast(String key, Map<String, String> values) {
        // An empty or missing messages.<key> disables the announcement.
        String raw = config().yaml().getString("messages." + key, "");
        if (raw == null || raw.isEmpty()) {
            return;
        }
        // The prefix is joined before the placeholders are applied, so the prefix may use them
        // too.
        String line = Text.chat(Text.apply(prefix() + raw, values));
        Players.each(this, player -> player.sendMessage(line));
    }

    // ==========================================================================
    //  Getter
    // ==========================================================================

    public ShardsStore store() {
        return store;
    }


    /** Clears the purchase and pay state tied to a player. */
    public void forget(UUID uuid) {
        // Clears only the purchase memory and the pay cooldown; a zone due time is dropped
        // separately through zoneVergessen.
        justBought.remove(uuid);
        lastPayAt.remove(uuid);
    }

    public Activity activity() {
        return activity;
    }

    public ChatPrompt prompt() {
        return prompt;
    }

    public Sounds sounds() {
        return sounds;
    }

    public MenuConfig mainMenuConfig() {
        return mainMenu;
    }

    public MenuConfig payMenuConfig() {
        return payMenu;
    }

    public MenuConfig upgradeMenuConfig() {
        return upgradeMenu;
    }

    public YamlConfiguration mainMenuYaml() {
        return mainMenuFile.yaml();
    }

    public YamlConfiguration payMenuYaml() {
        return payMenuFile.yaml();
    }


    /** The human currency name - used by placeholders and messages. */
    public String currencyName() {
        return currencyName;
    }

    public boolean payEnabled() {
        return payEnabled;
    }

    public boolean levelsEnabled() {
        return levelsEnabled;
    }

    public boolean shopEnabled() {
        return shopEnabled;
    }

    public boolean boosterEnabled() {
        return boosterEnabled;
    }

    public int maxLevel() {
        return maxLevel;
    }

    public long levelAmount() {
        return levelAmount;
    }

    public boolean levelPaidWithShards() {
        return levelCurrency == LevelCurrency.SHARDS;
    }

    public double boosterMax() {
        return boosterMax;
    }

    public int boosterMaxHours() {
        return boosterMaxHours;
    }

    @Override
    public EconomyHook economy() {
        return super.economy();
    }

    @Override
    public ConfigFile config() {
        return super.config();
    }

    @Override
    public void message(CommandSender sender, String key, Map<String, String> values) {
        super.message(sender, key, values);
    }

    @Override
    public String prefix() {
        return super.prefix();
    }

    // ==========================================================================
    //  zone payout - per player
    // ==========================================================================

    /** When each zoned player is due for the next zone payout. */
    private final Map<UUID, Long> zoneFaellig = new ConcurrentHashMap<>();

    /**
     * One takt per second. A player entering the zone gets a due time one
     * {@code earning.interval-seconds} ahead; when it is reached he is paid
     * {@code zone.amount} (unless AFK and {@code zone.ignore-afk} is off) and
     * the next due time is set. Leaving the zone drops the due time.
     */
    private void zonenTakt() {
        // Runs every second but does nothing while earning or the zone is off.
        if (!earnEnabled || !zoneEnabled) {
            return;
        }
        // now and the interval are taken once per round before the hops, so every player in a
        // round is compared against the same time.
        long now = System.currentTimeMillis();
        long intervalMillis = Math.max(1, earnIntervalSeconds) * 1000L;

        for (Player player : Bukkit.getOnlinePlayers()) {
            Scheduler.atEntity(this, player, () -> {
                if (!player.isOnline()) {
                    return;
                }
                UUID uuid = player.getUniqueId();
                // Leaving drops the due time, so re-entering starts a full interval again.
                if (!inZone(player)) {
                    zoneFaellig.remove(uuid);
                    return;
                }

                Long faellig = zoneFaellig.get(uuid);
                // The first second inside the zone only sets the due time: with a 60-second
                // interval, a player entering at t is first paid at t + 60 s or later.
                if (faellig == null) {
                    zoneFaellig.put(uuid, now + intervalMillis);
                    return;
                }
                if (now < faellig) {
                    return;
                }
                // The next due time is counted from now rather than from the old due time, so a
                // late round never triggers catch-up payouts.
                zoneFaellig.put(uuid, now + intervalMillis);

                store.remember(uuid, player.getName());
                boolean afk = activity.away(player);
                // The due time has already moved on, so an AFK player who is skipped waits a full
                // interval for the next chance.
                if (zoneIgnoreAfk || !afk) {
                    auszahlen(player, zoneAmount);
                }
            });
        }
    }

    /** Verbleibende Zeit bis zur naechsten Zonenzahlung, fuer die Anzeige. */
    public long zoneRestMillis(Player player) {
        // Without a due time, the player is shown the full interval.
        Long faellig = zoneFaellig.get(player.getUniqueId());
        long intervalMillis = Math.max(1, earnIntervalSeconds) * 1000L;
        if (faellig == null) {
            return intervalMillis;
        }
        // Clamped at 0 while the payout is due but not yet made.
        return Math.max(0, faellig - System.currentTimeMillis());
    }

    /** Vergisst die Faelligkeit, damit der naechste Betritt neu zaehlt. */
    void zoneVergessen(UUID uuid) {
        zoneFaellig.remove(uuid);
    }

    /** Steht der Spieler im aktiven Zonensatz? */
    public boolean inZone(Player player) {
        // Always false while the zone is disabled, whatever the location.
        return zoneEnabled && zone.contains(player.getLocation());
    }

    /** Der Zonen-Countdown. */
    ZoneCountdown countdown() {
        return countdown;
    }
}
