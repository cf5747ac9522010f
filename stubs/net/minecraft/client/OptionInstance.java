// Stand-in for Minecraft's single game option (the game is not served here).
package net.minecraft.client;

import java.util.Objects;

/** A named option value with get and set. */
public final class OptionInstance<T> {
    private final String caption;
    private T value;

    public OptionInstance(String caption, T initialValue) {
        this.caption = caption;
        this.value = Objects.requireNonNull(initialValue);
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = Objects.requireNonNull(value, caption);
    }

    @Override
    public String toString() {
        return caption + "=" + value;
    }
}
