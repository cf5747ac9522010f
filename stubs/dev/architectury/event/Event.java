// Stand-in for Architectury's event holder (the library is not served here).
package dev.architectury.event;

/** Listeners of type T, called in registration order through {@link #invoker()}. */
public interface Event<T> {
    T invoker();

    void register(T listener);

    void unregister(T listener);
}
