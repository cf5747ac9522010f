// Stand-in for ManasCore's changeable value (the library is not served here).
package io.github.manasmods.manascore.network.api.util;

/** A value that event listeners may read and replace. */
public interface Changeable<T> {
    T get();

    void set(T value);

    static <T> Changeable<T> of(T initial) {
        return new Changeable<>() {
            private T value = initial;

            @Override public T get() { return value; }
            @Override public void set(T value) { this.value = value; }
        };
    }
}
