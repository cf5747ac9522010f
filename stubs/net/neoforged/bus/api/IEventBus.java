// Stand-in for NeoForge's event bus (the event bus is not served here): listeners per event type,
// called in the order they were added.
package net.neoforged.bus.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

    /** Calls every listener of the event's type until one cancels it. */
    <T extends Event> T post(T event);

    static IEventBus create() {
        record Listener<T extends Event>(Class<T> type, Consumer<T> listener) {
            void accept(Event event) {
                if (type.isInstance(event)) listener.accept(type.cast(event));
            }
        }
        List<Listener<?>> listeners = new CopyOnWriteArrayList<>();
        return new IEventBus() {
            @Override
            public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
                listeners.add(new Listener<>(eventType, listener));
            }

            @Override
            public <T extends Event> T post(T event) {
                // Stops at the first cancellation and has no priorities; NeoForge's bus sorts
                // listeners by priority and can still deliver cancelled events.
                for (Listener<?> listener : listeners) {
                    if (event.canceled) break;
                    listener.accept(event);
                }
                return event;
            }
        };
    }
}
