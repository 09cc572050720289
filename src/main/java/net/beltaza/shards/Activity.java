/*
 * Records when each player last did something and derives from that whether he is away. Every
 * event handler funnels into touch, which stamps the current time. The away method compares that
 * stamp with the configured threshold whenever asked. The changed method compares that answer with
 * the away set to report transitions, so a caller that polls it sees each departure and each
 * return once. Both collections are concurrent because chat events arrive on a different thread
 * from the other events, and join and quit reset a player's state.
 */
package net.beltaza.shards;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;

/**
 * Tracks when each player was last active and whether he counts as away.
 *
 * <p>The activity is followed once, through events, and {@link #away} only
 * compares the last activity against the configured time.</p>
 *
 * <p>Which signals count as activity is adjustable, each separately. Whoever
 * carries the configured exempt permission never counts as away.</p>
 */
public final class Activity implements Listener {

    /**
     * Last activity per player in epoch milliseconds; a missing entry means nothing is recorded
     * yet, and away treats that as present.
     */
    private final Map<UUID, Long> lastActive = new ConcurrentHashMap<>();
    /**
     * Players whom changed last reported as away; it holds that method's previous answer, not the
     * live state.
     */
    private final Set<UUID> away = ConcurrentHashMap.newKeySet();

    private boolean enabled = true;
    private long afterMillis = 5 * 60_000L;
    private boolean countLooking = true;
    private boolean countWalking = true;
    private boolean ignorePassive = true;
    private String exemptPermission = "skshards.afk.exempt";

    /**
     * Sets the thresholds and which signals count as activity.
     */
    public void configure(boolean enabled, int afterMinutes, boolean countLooking,
                          boolean countWalking, boolean ignorePassiveMovement, String exemptPermission) {
        this.enabled = enabled;
        // At least one minute.
        this.afterMillis = Math.max(1, afterMinutes) * 60_000L;
        this.countLooking = countLooking;
        this.countWalking = countWalking;
        this.ignorePassive = ignorePassiveMovement;
        // A null permission becomes empty, which switches off the exemption check in away.
        this.exemptPermission = exemptPermission == null ? "" : exemptPermission;
    }

    /** Marks the player as just active. */
    public void touch(Player player) {
        lastActive.put(player.getUniqueId(), System.currentTimeMillis());
    }

    /**
     * Is the player currently away?
     *
     * <p>Computed from the time of the last activity, so nothing needs to be
     * swept regularly.</p>
     */
    public boolean away(Player player) {
        if (!enabled) return false;
        if (!exemptPermission.isEmpty() && player.hasPermission(exemptPermission)) return false;
        Long last = lastActive.get(player.getUniqueId());

        // No entry means no activity recorded yet - that does not count as away.
        return last != null && System.currentTimeMillis() - last >= afterMillis;
    }

    /**
     * Does {@link #away} change for a player and in which direction - {@code +1} when he
     * has just gone away, {@code -1} when he returned, {@code 0} when nothing has changed.
     */
    public int changed(Player player) {
        // Set.add and Set.remove report whether the set changed, so repeated calls in the same
        // state return 0. The first call after crossing the threshold returns 1 and the next
        // returns 0; after a touch, the following call returns -1.
        if (away(player)) {
            return away.add(player.getUniqueId()) ? 1 : 0;
        }
        return away.remove(player.getUniqueId()) ? -1 : 0;
    }

    /**
     * MONITOR with ignoreCancelled false means even cancelled actions count as activity, and this
     * runs after the other listeners.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();

        // No destination, nothing to compare.
        if (to == null) return;

        // Rotation is compared exactly, so any change in yaw or pitch counts as turning.
        boolean turned = from.getYaw() != to.getYaw() || from.getPitch() != to.getPitch();
        // Only a change of block position counts as moving, so shifts inside one block are
        // ignored.
        boolean moved = from.getBlockX() != to.getBlockX()
                || from.getBlockY() != to.getBlockY()
                || from.getBlockZ() != to.getBlockZ();

        if (!turned && !moved) return;

        // Turning is checked first and returns, so looking around counts even while carried; the
        // passive check applies to walking only.
        if (turned && countLooking) {
            touch(event.getPlayer());
            return;
        }
        // Walking counts only when countWalking is on and, if ignorePassive is set, getragen
        // returns false.
        if (moved && countWalking && !(ignorePassive && getragen(event.getPlayer(), to))) {
            touch(event.getPlayer());
        }
    }

    /**
     * Is the player being carried rather than moving on his own - in a vehicle,
     * gliding, or in liquid?
     */
    private static boolean getragen(Player player, Location to) {
        if (player.isInsideVehicle() || player.isGliding()) return true;

        // The world check guards getBlock on a location without a world; the block tested is the
        // destination block.
        return to.getWorld() != null && to.getBlock().isLiquid();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onInteract(PlayerInteractEvent event) {
        touch(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        touch(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onSwing(PlayerAnimationEvent event) {
        touch(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onHeldItem(PlayerItemHeldEvent event) {
        touch(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onDrop(PlayerDropItemEvent event) {
        touch(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onSneak(PlayerToggleSneakEvent event) {
        touch(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onMenu(InventoryClickEvent event) {
        // Only clicks by a Player count; other human entities are ignored.
        if (event.getWhoClicked() instanceof Player player) touch(player);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onChat(AsyncPlayerChatEvent event) {
        // This event fires off the main thread, which is why touch writes to a concurrent map.
        touch(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        touch(event.getPlayer());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Start counting from the join.
        touch(event.getPlayer());
        // Removing a leftover away mark keeps the next changed call from reporting a return (-1)
        // for a player who has just joined.
        away.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Nothing is kept for a player who left.
        lastActive.remove(event.getPlayer().getUniqueId());
        away.remove(event.getPlayer().getUniqueId());
    }
}
