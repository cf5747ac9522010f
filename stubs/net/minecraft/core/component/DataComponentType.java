// Stand-in for Minecraft's data component type (the engine is not served here): the key of one typed value on an item stack.
package net.minecraft.core.component;

public class DataComponentType<T> {
    private DataComponentType() {}

    public static <T> Builder<T> builder() { return new Builder<>(); }

    public static class Builder<T> {
        public DataComponentType<T> build() { return new DataComponentType<>(); }
    }
}
