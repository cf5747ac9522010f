// Stand-in for Minecraft's registry (the engine is not served here): ids mapped to values, iterable in
// registration order; register(...) adds to a writable (mapped) registry.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    T get(ResourceLocation id);

    ResourceLocation getKey(T value);

    boolean containsKey(ResourceLocation id);

    Optional<Holder.Reference<T>> getHolder(ResourceLocation id);

    /** The registered entry's reference, or a direct holder for an unregistered value. */
    Holder<T> wrapAsHolder(T value);

    default Stream<T> stream() {
        return StreamSupport.stream(spliterator(), false);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        writable(registry).register(id, value);
        return value;
    }

    static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, ResourceLocation.parse(id), value);
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return writable(registry).register(id, value);
    }

    private static <T> MappedRegistry<T> writable(Registry<T> registry) {
        // A registry that is not mapped gives IllegalArgumentException here, while Minecraft's
        // cast to a writable registry fails with ClassCastException.
        if (registry instanceof MappedRegistry<T> mapped) return mapped;
        throw new IllegalArgumentException("Registry " + registry.key() + " is not writable");
    }
}
