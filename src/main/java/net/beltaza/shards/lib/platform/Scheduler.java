/*
 * Runs work on the right thread on Paper and on Folia alike. On Paper everything goes through the
 * Bukkit scheduler on the main thread; on Folia repeating and global work goes to the global region
 * scheduler and per-player work to the player's entity scheduler.
 */
package net.beltaza.shards.lib.platform;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Scheduler {

    /** A running repeating task. */
    public interface Task {
        void cancel();
    }

    private static final boolean FOLIA = classDa("io.papermc.paper.threadedregions.RegionizedServer");

    private Scheduler() {
    }

    private static boolean classDa(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Runs the server on Folia's regions? */
    public static boolean folia() {
        return FOLIA;
    }

    /** Repeats the work every periodTicks, first after delayTicks. */
    public static Task timer(Plugin plugin, Runnable work, long delayTicks, long periodTicks) {
        if (FOLIA) {
            var task = Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> work.run(),
                    Math.max(1, delayTicks), Math.max(1, periodTicks));
            return task::cancel;
        }
        return Bukkit.getScheduler().runTaskTimer(plugin, work, delayTicks, periodTicks)::cancel;
    }

    /** Runs the work on the global thread: at once when already on the main thread of Paper. */
    public static void global(Plugin plugin, Runnable work) {
        if (FOLIA) {
            Bukkit.getGlobalRegionScheduler().execute(plugin, work);
        } else {
            paper(plugin, work);
        }
    }

    /** Runs the work on the thread that owns the player. */
    public static void atEntity(Plugin plugin, Player player, Runnable work) {
        if (FOLIA) {
            player.getScheduler().execute(plugin, work, null, 1L);
        } else {
            paper(plugin, work);
        }
    }

    private static void paper(Plugin plugin, Runnable work) {
        if (Bukkit.isPrimaryThread()) {
            work.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, work);
        }
    }
}
