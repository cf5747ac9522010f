// Stand-in for Minecraft's statistic (the engine is not served here): one counted thing, named by value.
package net.minecraft.stats;

import java.util.Objects;

public class Stat<T> {
    private final T value;

    public Stat(T value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object other) { return other instanceof Stat<?> stat && Objects.equals(stat.value, value); }

    @Override
    public int hashCode() { return Objects.hashCode(value); }

    @Override
    public String toString() { return "Stat{" + value + "}"; }
}
