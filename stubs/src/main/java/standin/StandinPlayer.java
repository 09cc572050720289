// Stand-in server: a player; everything he receives is kept in received() and printed.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.permissions.Permission;

public class StandinPlayer implements Player {
    private final StandinServer server;
    private final String name;
    private final UUID id;
    private final StandinInventory own;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private volatile boolean op;
    volatile boolean online;
    volatile Location location;
    /** The menu he has open, or null. */
    volatile StandinInventory.View menu;

    StandinPlayer(StandinServer server, String name, UUID id, Location location) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.location = location;
        this.own = new StandinInventory(this, 36, "Inventory");
    }

    static String strip(String text) {
        return text == null ? "" : text.replaceAll("§.", "");
    }

    /** Records and prints one line he receives. */
    void receive(String line) {
        String plain = strip(line);
        received.add(plain);
        System.out.println(name + " | " + plain);
    }

    public List<String> received() { return received; }

    public void clearReceived() { received.clear(); }

    public void setOp(boolean op) { this.op = op; }

    /** An explicit permission value (as the LuckPerms stand-in sets it); it wins over defaults and op. */
    public void setPermission(String node, boolean value) { permissions.put(node, value); }

    public void unsetPermission(String node) { permissions.remove(node); }

    @Override public void sendMessage(String message) { receive("chat: " + message); }

    @Override public String getName() { return name; }

    @Override
    public boolean hasPermission(String node) {
        Boolean explicit = permissions.get(node);
        if (explicit != null) {
            return explicit;
        }
        Permission registered = server.getPermission(node);
        return registered != null ? registered.getDefault().getValue(op) : op;
    }

    @Override public boolean isOp() { return op; }

    @Override public UUID getUniqueId() { return id; }

    @Override public boolean isOnline() { return online; }

    @Override public Location getLocation() { return location; }

    @Override public World getWorld() { return location.getWorld(); }

    /**
     * These are fixed here: never in a vehicle or gliding, and every player is visible, even one
     * hidden with hidePlayer.
     */
    @Override public boolean isInsideVehicle() { return false; }

    @Override public boolean isGliding() { return false; }

    @Override public boolean canSee(Player player) { return true; }

    /**
     * Throws here; Paper gives an entity scheduler even without Folia.
     */
    @Override public EntityScheduler getScheduler() { throw new UnsupportedOperationException("no Folia here"); }

    @Override public Inventory getInventory() { return own; }

    @Override
    public InventoryView getOpenInventory() {
        StandinInventory.View open = menu;
        // Without a menu, his own inventory is both top and bottom here; a real player's default
        // view has his crafting grid on top.
        return open != null ? open : new StandinInventory.View(own, own, this);
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        // No InventoryOpenEvent is fired here, so listeners cannot cancel the opening, and the
        // previous menu is replaced without a close.
        menu = new StandinInventory.View(inventory, own, this);
        receive("open: " + menu.getTitle());
        return menu;
    }

    @Override
    public void closeInventory() {
        StandinInventory.View open = menu;
        if (open != null) {
            receive("close: " + open.getTitle());
            menu = null;
        }
    }

    @Override public boolean performCommand(String command) { return server.dispatchCommand(this, command); }

    @Override public void playSound(Location location, String sound, float volume, float pitch) { receive("sound: " + sound); }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        receive("title: " + (title == null ? "" : title) + " / " + (subtitle == null ? "" : subtitle));
    }

    @Override public void sendActionBar(String message) { receive("actionbar: " + message); }

    @Override public String toString() { return "StandinPlayer{" + name + "}"; }
}
