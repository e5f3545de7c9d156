// Stand-in for Paper's Event.
package org.bukkit.event;

public abstract class Event {

    protected Event() {
    }

    /** The stand-in server does not check which thread fires an event. */
    protected Event(boolean isAsync) {
    }

    public abstract HandlerList getHandlers();
}
