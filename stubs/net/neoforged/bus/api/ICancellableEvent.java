// Stand-in for NeoForge's cancellable event marker (the event bus is not served here).
package net.neoforged.bus.api;

/** A cancelled event reaches no further listeners. */
public interface ICancellableEvent {
    default void setCanceled(boolean canceled) {
        ((Event) this).canceled = canceled;
    }

    default boolean isCanceled() {
        return ((Event) this).canceled;
    }
}
