// Stand-in for Architectury's registrar (the library is not served here).
package dev.architectury.registry.registries;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/** Entries by id, iterated in registration order. */
public interface Registrar<T> extends Iterable<T> {
    /** The entry registered under id, or null. */
    T get(ResourceLocation id);

    /** The id the entry was registered under, or null when it is not registered. */
    ResourceLocation getId(T entry);

    boolean contains(ResourceLocation id);

    /** Creates the entry at once, registers it under id and returns it; an id or entry is taken once. */
    <R extends T> R register(ResourceLocation id, Supplier<R> supplier);
}
