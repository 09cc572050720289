// Stand-in of the Paper API (org.bukkit.plugin.RegisteredListener): one @EventHandler method of a listener.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class RegisteredListener {
    private final Listener listener;
    private final Plugin plugin;
    private final Method method;
    private final EventPriority priority;
    private final boolean ignoreCancelled;

    /**
     * Takes the handler Method, where Bukkit takes an EventExecutor, so calls go through
     * reflection.
     */
    public RegisteredListener(Listener listener, Plugin plugin, Method method, EventPriority priority, boolean ignoreCancelled) {
        this.listener = listener;
        this.plugin = plugin;
        this.method = method;
        this.priority = priority;
        this.ignoreCancelled = ignoreCancelled;
        method.setAccessible(true);
    }

    public Listener getListener() { return listener; }

    public Plugin getPlugin() { return plugin; }

    public EventPriority getPriority() { return priority; }

    public boolean isIgnoringCancelled() { return ignoreCancelled; }

    /** Whether this handler takes events of that type. */
    public boolean handles(Class<? extends Event> type) {
        return method.getParameterTypes()[0].isAssignableFrom(type);
    }

    public void callEvent(Event event) {
        if (ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) {
            return;
        }
        try {
            method.invoke(listener, event);
        } catch (InvocationTargetException failure) {
            plugin.getLogger().severe("Could not pass event " + event.getEventName() + " to " + plugin.getName() + ": " + failure.getCause());
            failure.getCause().printStackTrace();
        } catch (IllegalAccessException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
