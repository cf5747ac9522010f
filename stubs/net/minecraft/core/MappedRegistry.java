// Stand-in for Minecraft's writable map-backed registry (the engine is not served here).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Adds a value under an id; an id or a value may be registered only once. */
    public synchronized Holder.Reference<T> register(ResourceLocation id, T value) {
        // Here a write is accepted at any time, while Minecraft's MappedRegistry throws once the
        // registry is frozen; its register also takes a ResourceKey rather than an id.
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in registry " + key.location());
        if (byValue.containsKey(value))
            throw new IllegalStateException("Value " + value + " is already registered in " + key.location());
        Holder.Reference<T> reference = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, reference);
        byValue.put(value, reference);
        return reference;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override
    public synchronized T get(ResourceLocation id) {
        Holder.Reference<T> reference = id == null ? null : byId.get(id);
        return reference == null ? null : reference.value();
    }

    @Override
    public synchronized ResourceLocation getKey(T value) {
        Holder.Reference<T> reference = byValue.get(value);
        return reference == null ? null : reference.key().location();
    }

    @Override public synchronized boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }

    @Override
    public synchronized Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public synchronized Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> reference = byValue.get(value);
        return reference != null ? reference : Holder.direct(value);
    }

    /** Iterates a snapshot, so registering while iterating is safe. */
    @Override
    public synchronized Iterator<T> iterator() {
        // The values are copied in registration order, while Minecraft's iterator walks its own
        // list directly rather than a copy.
        List<T> values = new ArrayList<>(byId.size());
        byId.values().forEach(reference -> values.add(reference.value()));
        return values.iterator();
    }

    @Override
    public String toString() { return "Registry[" + key.location() + "]"; }
}
