// Stand-in of the Paper API (org.bukkit.event.HandlerList): one list of every registered handler.
package org.bukkit.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<RegisteredListener> ALL = new CopyOnWriteArrayList<>();

    public static void register(RegisteredListener listener) {
        ALL.add(listener);
    }

    /** Every registered handler, in the order registered (for the stand-in server). */
    public static List<RegisteredListener> registered() {
        return List.copyOf(ALL);
    }

    public static void unregisterAll(Plugin plugin) {
        ALL.removeIf(listener -> listener.getPlugin() == plugin);
    }
}
