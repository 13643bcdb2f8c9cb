// Stand-in for Fabric API's Event: an array of listeners and an invoker built from it by the event's factory.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.function.Function;

public final class Event<T> {
    private final Function<T[], T> factory;
    private T[] listeners;
    private T invoker;

    @SuppressWarnings("unchecked")
    public Event(Class<? super T> type, Function<T[], T> factory) {
        this.factory = factory;
        this.listeners = (T[]) Array.newInstance(type, 0);
        this.invoker = factory.apply(listeners);
    }

    public void register(T listener) {
        listeners = Arrays.copyOf(listeners, listeners.length + 1);
        listeners[listeners.length - 1] = listener;
        invoker = factory.apply(listeners);
    }

    public T invoker() {
        return invoker;
    }
}
