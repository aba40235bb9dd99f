// Stand-in for Fabric API's Event: keeps the registered listeners for the stand-in client to invoke.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Event<T> {
    private static final List<Event<?>> GLOBAL = new ArrayList<>();
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    /** An event that lives as long as the client; a new boot of the stand-in client empties it. */
    public static <T> Event<T> global() {
        Event<T> event = new Event<>();
        GLOBAL.add(event);
        return event;
    }

    public static void clearGlobal() {
        GLOBAL.forEach(event -> event.listeners.clear());
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public List<T> listeners() {
        return listeners;
    }
}
