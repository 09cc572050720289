// Stand-in server: the Server, PluginManager, scheduler (on ticks) and ServicesManager in one class.
package standin;

import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.*;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.*;
import org.bukkit.boss.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.*;

public class StandinServer implements Server, PluginManager, BukkitScheduler, ServicesManager {
    private final File serverFolder;
    private final Thread mainThread = Thread.currentThread();
    private final Logger logger = Logger.getLogger("Server");
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final StandinConsole console = new StandinConsole();

    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<JavaPlugin> enableOrder = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> services = new ConcurrentHashMap<>();

    private final Map<UUID, StandinPlayer> known = new ConcurrentHashMap<>();
    private final List<StandinPlayer> online = new CopyOnWriteArrayList<>();
    private final Map<String, StandinWorld> worlds = new ConcurrentHashMap<>();

    private final AtomicLong ticks = new AtomicLong();
    private final AtomicInteger taskIds = new AtomicInteger();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final AtomicInteger chatThreads = new AtomicInteger();

    private StandinPlugins.Vault vault;

    public StandinServer(File serverFolder, Set<String> leaveOut) {
        this.serverFolder = serverFolder;
        Bukkit.setServer(this);
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public synchronized void publish(LogRecord record) {
                String line = "[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + formatter.formatMessage(record);
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line += System.lineSeparator() + trace.toString().stripTrailing();
                }
                log.add(line);
                System.out.println(line);
            }

            @Override public void flush() { System.out.flush(); }

            @Override public void close() { }
        });
        root.setLevel(Level.INFO);
        if (!leaveOut.contains("PlaceholderAPI")) {
            install(new StandinPlugins.PlaceholderApi(), StandinPlugins.description("PlaceholderAPI", ""));
        }
        if (!leaveOut.contains("Vault")) {
            vault = new StandinPlugins.Vault();
            install(vault, StandinPlugins.description("Vault", ""));
        }
        if (!leaveOut.contains("LuckPerms")) {
            install(new StandinPlugins.LuckPerms(), StandinPlugins.description("LuckPerms", StandinPlugins.LP_COMMANDS));
        }
    }

    // ----- for tests and the console -------------------------------------------

    public List<String> log() { return log; }

    public StandinConsole console() { return console; }

    /** The Vault stand-in's economy; null when Vault is left out (or not enabled yet). */
    public Economy economy() { return vault == null ? null : vault.economy; }

    public String papi(StandinPlayer player, String text) { return PlaceholderAPI.setPlaceholders(player, text); }

    /** A player who joined in this process (online or not), by name ignoring case; null when unknown. */
    public StandinPlayer known(String name) {
        return known.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** The world of that name, created on demand. */
    public StandinWorld world(String name) { return worlds.computeIfAbsent(name, StandinWorld::new); }

    // ----- plug-ins --------------------------------------------------------------

    public Plugin load(File jar) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
            return load(loader, loader.findResource("plugin.yml"));
        } catch (java.net.MalformedURLException bad) {
            throw new IllegalArgumentException(bad);
        }
    }

    public Plugin load(ClassLoader loader) {
        return load(loader, loader.getResource("plugin.yml"));
    }

    private Plugin load(ClassLoader loader, URL yml) {
        if (yml == null) {
            throw new IllegalArgumentException("no plugin.yml found");
        }
        PluginDescriptionFile description;
        try (Reader reader = new InputStreamReader(yml.openStream(), StandardCharsets.UTF_8)) {
            description = new PluginDescriptionFile(reader);
            JavaPlugin plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class)
                    .getDeclaredConstructor().newInstance();
            install(plugin, description);
            return plugin;
        } catch (ReflectiveOperationException | java.io.IOException failure) {
            throw new IllegalStateException("Cannot load plug-in from " + yml + ": " + failure, failure);
        }
    }

    private void install(JavaPlugin plugin, PluginDescriptionFile description) {
        if (plugins.containsKey(description.getName())) {
            throw new IllegalStateException(description.getName() + " is loaded already");
        }
        plugin.init(this, description, new File(serverFolder, "plugins/" + description.getName()));
        description.getCommands().forEach((name, keys) -> {
            PluginCommand command = new PluginCommand(name.toLowerCase(Locale.ROOT), plugin);
            command.setUsage(keys.get("usage") == null ? "" : String.valueOf(keys.get("usage")));
            command.setPermission(keys.get("permission") == null ? null : String.valueOf(keys.get("permission")));
            commands.putIfAbsent(command.getName(), command);
        });
        description.getPermissions().forEach(permission -> permissions.putIfAbsent(permission.getName(), permission));
        plugins.put(description.getName(), plugin);
    }

    /** Enables every loaded plug-in not enabled yet: in load order (the stand-ins come first), softdepend first. */
    public void enablePlugins() {
        List<JavaPlugin> todo = new ArrayList<>(plugins.values());
        todo.removeIf(p -> p.isEnabled() || enableOrder.contains(p));
        while (!todo.isEmpty()) {
            // Only softdepend orders the list here, and a cycle falls back to the first one left;
            // a missing hard depend, which makes Bukkit refuse the plug-in, does not stop
            // enabling.
            JavaPlugin next = todo.stream()
                    .filter(p -> p.getDescription().getSoftDepend().stream().noneMatch(d -> todo.stream().anyMatch(o -> o.getName().equals(d))))
                    .findFirst().orElse(todo.get(0));
            todo.remove(next);
            enableOrder.add(next);
            next.getLogger().info("Enabling " + next.getName() + " v" + next.getDescription().getVersion());
            try {
                next.setEnabled(true);
            } catch (Throwable failure) {
                logger.log(Level.SEVERE, "Error occurred while enabling " + next.getName(), failure);
                disablePlugin(next);
            }
        }
    }

    public void stop() {
        logger.info("Stopping the server");
        for (int i = enableOrder.size() - 1; i >= 0; i--) {
            disablePlugin(enableOrder.get(i));
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled() && plugin instanceof JavaPlugin java) {
            plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            try {
                java.setEnabled(false);
            } catch (Throwable failure) {
                logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), failure);
            }
        }
        // Services the plug-in registered stay registered here; Bukkit's disablePlugin also
        // unregisters them.
        cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
    }

    @Override public Plugin getPlugin(String name) { return plugins.get(name); }

    @Override public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    @Override public Permission getPermission(String name) { return permissions.get(name); }

    @Override
    public void addPermission(Permission permission) {
        if (permissions.putIfAbsent(permission.getName(), permission) != null) {
            throw new IllegalArgumentException("Permission " + permission.getName() + " exists already");
        }
    }

    // ----- events ------------------------------------------------------------------

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Registers even while the plug-in is disabled and skips malformed handler methods
        // silently; Bukkit throws IllegalPluginAccessException for a disabled plug-in and logs bad
        // signatures.
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && !method.isBridge() && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                HandlerList.register(new RegisteredListener(listener, plugin, method, handler.priority(), handler.ignoreCancelled()));
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        // No thread check here; Paper throws when an async event is fired on the main thread or a
        // sync one elsewhere.
        List<RegisteredListener> handlers = new ArrayList<>(HandlerList.registered());
        handlers.removeIf(h -> !h.handles(event.getClass()) || !h.getPlugin().isEnabled());
        handlers.sort(Comparator.comparing(RegisteredListener::getPriority));
        for (RegisteredListener handler : handlers) {
            handler.callEvent(event);
        }
    }

    // ----- scheduler ---------------------------------------------------------------

    /** Runs one tick on the calling thread: every due task, in scheduling order. */
    public void tick() {
        long now = ticks.incrementAndGet();
        for (Task task : tasks) {
            if (task.cancelled || task.due > now) {
                continue;
            }
            if (task.period > 0) {
                task.due = now + task.period;
            } else {
                tasks.remove(task);
            }
            try {
                task.run.run();
            } catch (Throwable failure) {
                logger.log(Level.SEVERE, "Task #" + task.id + " for " + task.owner.getName() + " generated an exception", failure);
            }
        }
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            tick();
        }
    }

    private Task schedule(Plugin plugin, Runnable run, long delay, long period) {
        // Any plug-in may schedule here, even a disabled one; Bukkit's scheduler throws
        // IllegalPluginAccessException for it.
        Task task = new Task(taskIds.incrementAndGet(), plugin, run, period);
        task.due = ticks.get() + Math.max(1, delay);
        tasks.add(task);
        return task;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 1, 0); }

    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, 0); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task task : tasks) {
            if (task.owner == plugin) {
                task.cancel();
            }
        }
    }

    private final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable run;
        final long period;
        volatile long due;
        volatile boolean cancelled;

        Task(int id, Plugin owner, Runnable run, long period) {
            this.id = id;
            this.owner = owner;
            this.run = run;
            this.period = period;
        }

        @Override public int getTaskId() { return id; }

        @Override public Plugin getOwner() { return owner; }

        @Override public boolean isCancelled() { return cancelled; }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
        }
    }

    // ----- services ----------------------------------------------------------------

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // No ServiceRegisterEvent is fired here, unlike Bukkit.
        services.computeIfAbsent(service, s -> new CopyOnWriteArrayList<>())
                .add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        RegisteredServiceProvider<?> best = null;
        for (RegisteredServiceProvider<?> provider : services.getOrDefault(service, List.of())) {
            if (best == null || provider.getPriority().compareTo(best.getPriority()) > 0) {
                best = provider;
            }
        }
        return (RegisteredServiceProvider<T>) best;
    }

    // ----- Server ------------------------------------------------------------------

    @Override public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(online); }

    @Override
    public Player getPlayerExact(String name) {
        return online.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayer(UUID id) {
        StandinPlayer player = known.get(id);
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandinPlayer player = known.get(id);
        return player != null ? player : new OfflinePlayer() {
            @Override public UUID getUniqueId() { return id; }

            @Override public String getName() { return null; }

            @Override public boolean isOnline() { return false; }
        };
    }

    @Override public ConsoleCommandSender getConsoleSender() { return console; }

    /**
     * Color, style and flags are ignored and only the title is kept, whereas Bukkit's bar keeps
     * and reports them.
     */
    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) { return new StandinBossBar(title); }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) { return new StandinInventory(owner, size, title); }

    @Override public PluginManager getPluginManager() { return this; }

    @Override public BukkitScheduler getScheduler() { return this; }

    @Override public ServicesManager getServicesManager() { return this; }

    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    /**
     * Throws here; Paper gives a global region scheduler even without Folia.
     */
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { throw new UnsupportedOperationException("no Folia here"); }

    @Override public Logger getLogger() { return logger; }

    // ----- commands ----------------------------------------------------------------

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ");
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        // Only the bare lower-case name is looked up: no plugin.yml aliases and no plugin:command
        // prefix, both of which Bukkit accepts.
        Command command = commands.get(label);
        if (command != null) {
            command.execute(sender, label, args);
            return true;
        }
        if (label.equals("say")) {
            // Always prefixed [Server], whoever runs it, and no permission is checked; the vanilla
            // say command shows the sender's name.
            String text = "[Server] " + String.join(" ", args);
            online.forEach(p -> p.sendMessage(text));
            console.sendMessage(text);
            return true;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    /** Runs a command line as a real server does for typed input: players fire PlayerCommandPreprocessEvent first. */
    public boolean command(CommandSender sender, String line) {
        String plain = line.startsWith("/") ? line.substring(1) : line;
        // The console gets no ServerCommandEvent here, which a real server fires for console
        // input.
        if (sender instanceof Player player) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, "/" + plain);
            callEvent(event);
            if (event.isCancelled()) {
                return true;
            }
        }
        try {
            // The original line is dispatched; a real server runs event.getMessage(), so a
            // listener's rewrite is lost here.
            return dispatchCommand(sender, plain);
        } catch (RuntimeException failure) {
            logger.log(Level.SEVERE, "Command exception: /" + plain, failure);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String plain = line.startsWith("/") ? line.substring(1) : line;
        int space = plain.indexOf(' ');
        if (space < 0) {
            // No TabCompleteEvent and no permission filter here; a real server hides commands the
            // sender may not use.
            return commands.keySet().stream().filter(n -> n.startsWith(plain.toLowerCase(Locale.ROOT))).sorted().toList();
        }
        String label = plain.substring(0, space).toLowerCase(Locale.ROOT);
        Command command = commands.get(label);
        return command == null ? List.of() : command.tabComplete(sender, label, plain.substring(space + 1).split(" ", -1));
    }

    // ----- players -----------------------------------------------------------------

    public StandinPlayer join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandinPlayer player = known.computeIfAbsent(id, u -> new StandinPlayer(this, name, u, new Location(world("world"), 0.5, 64, 0.5)));
        if (player.isOnline()) {
            throw new IllegalStateException(name + " is online already");
        }
        player.online = true;
        online.add(player);
        callEvent(new PlayerJoinEvent(player, name + " joined the game"));
        // This fixed line is printed even if a listener changed or cleared the join message, and
        // no login events come first, unlike a real join.
        System.out.println(name + " joined the game");
        return player;
    }

    public void quit(String name) {
        StandinPlayer player = onlinePlayer(name);
        // This close fires no InventoryCloseEvent, unlike a real quit.
        player.closeInventory();
        callEvent(new PlayerQuitEvent(player, name + " left the game"));
        player.online = false;
        online.remove(player);
        // Printed unchanged even if a listener altered or cleared the quit message.
        System.out.println(player.getName() + " left the game");
    }

    public void op(String name) {
        StandinPlayer player = known(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " never joined");
        }
        player.setOp(true);
        System.out.println("Made " + player.getName() + " a server operator");
    }

    private StandinPlayer onlinePlayer(String name) {
        if (!(getPlayerExact(name) instanceof StandinPlayer player)) {
            throw new IllegalStateException(name + " is not online");
        }
        return player;
    }

    /** Fires the chat event on a new thread (as a real server does), waits for it, then delivers the line. */
    public void chat(StandinPlayer player, String text) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, text, new LinkedHashSet<>(online));
        Thread thread = new Thread(() -> callEvent(event), "Async Chat Thread - #" + chatThreads.getAndIncrement());
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return;
        }
        // Delivered as name: message, ignoring the event's format (Bukkit's default is <name>
        // message), and never written to the console.
        if (!event.isCancelled()) {
            for (Player recipient : event.getRecipients()) {
                recipient.sendMessage(player.getName() + ": " + event.getMessage());
            }
        }
    }

    /** Clicks a raw slot of the menu the player has open; throws IllegalStateException when none is open. */
    public void click(StandinPlayer player, int rawSlot) {
        if (player.menu == null) {
            throw new IllegalStateException(player.getName() + " has no inventory open");
        }
        // Only the event is fired; no item moves whether or not it is cancelled, unlike a real
        // click.
        callEvent(new InventoryClickEvent(player.menu, rawSlot));
    }

    /** The open inventory's title, then each filled slot: {@code <slot>: <MATERIAL> '<name>' <lore | lore>}. */
    public String inventory(StandinPlayer player) {
        InventoryView view = player.getOpenInventory();
        StringBuilder text = new StringBuilder(StandinPlayer.strip(view.getTitle()));
        Inventory top = view.getTopInventory();
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item == null || item.getType().isAir()) {
                continue;
            }
            ItemMeta meta = item.getItemMeta();
            String name = meta.getDisplayName() == null ? "" : meta.getDisplayName();
            String lore = meta.getLore() == null ? "" : String.join(" | ", meta.getLore());
            text.append('\n').append(StandinPlayer.strip((slot + ": " + item.getType() + " '" + name + "' " + lore).stripTrailing()));
        }
        return text.toString();
    }

    /** Fires PlayerMoveEvent (same yaw and pitch); moves the player unless it is cancelled. */
    public boolean move(StandinPlayer player, String world, double x, double y, double z) {
        Location from = player.getLocation();
        Location to = new Location(world(world), x, y, z, from.getYaw(), from.getPitch());
        PlayerMoveEvent event = new PlayerMoveEvent(player, from, to);
        callEvent(event);
        if (!event.isCancelled()) {
            // The location built above is used even if a listener called setTo, which a real
            // server honours, and a world change fires no PlayerChangedWorldEvent.
            player.location = to;
        }
        return !event.isCancelled();
    }
}
