// Stand-in for Architectury's registrar implementation (the library is not served here).
package dev.architectury.registry.registries;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/** A registrar kept in memory; entries are matched by identity for getId. */
public final class SimpleRegistrar<T> implements Registrar<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new IdentityHashMap<>();

    @Override
    public synchronized T get(ResourceLocation id) {
        return id == null ? null : byId.get(id);
    }

    @Override
    public synchronized ResourceLocation getId(T entry) {
        return ids.get(entry);
    }

    @Override
    public synchronized boolean contains(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    public synchronized <R extends T> R register(ResourceLocation id, Supplier<R> supplier) {
        Objects.requireNonNull(id, "id");
        if (byId.containsKey(id)) throw new IllegalArgumentException("Duplicate registration: " + id);
        // The supplier runs at once here, whereas Architectury's register returns a
        // RegistrySupplier and on some loaders creates the entry only later.
        R entry = Objects.requireNonNull(supplier.get(), "entry");
        if (ids.containsKey(entry)) throw new IllegalArgumentException("Entry already registered as " + ids.get(entry));
        byId.put(id, entry);
        ids.put(entry, id);
        return entry;
    }

    /** Iterates a snapshot, so registering during iteration is allowed. */
    @Override
    public synchronized Iterator<T> iterator() {
        return List.copyOf(byId.values()).iterator();
    }
}
