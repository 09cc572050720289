// Stand-in of the Paper API (org.bukkit.event.Event).
package org.bukkit.event;

/**
 * Unlike Bukkit's Event, this declares no abstract getHandlers, so subclasses need no HandlerList.
 */
public abstract class Event {
    private final boolean async;

    protected Event() {
        this(false);
    }

    protected Event(boolean isAsync) {
        this.async = isAsync;
    }

    public final boolean isAsynchronous() { return async; }

    public String getEventName() { return getClass().getSimpleName(); }
}
