// Stand-in for ManasCore's per-entity storage attachment (the library is not served here).
package io.github.manasmods.manascore.storage;

import java.util.function.Function;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

/**
 * Keeps a live storage object in the entity's persistent data under a key. The entry is a
 * compound whose copies are snapshots of the object, so saving the entity writes the object's
 * current state; after the entity loads other data, the next get builds the object from it.
 */
public final class EntityStorage {
    private EntityStorage() {}

    public static <T> T get(Entity entity, String key, Class<T> type,
                            Function<CompoundTag, T> load, Function<T, CompoundTag> save) {
        CompoundTag data = entity.getPersistentData();
        synchronized (data) {
            if (data.get(key) instanceof Live<?> live && type.isInstance(live.value)) return type.cast(live.value);
            T value = load.apply(data.getCompound(key));
            data.put(key, new Live<>(value, save));
            return value;
        }
    }

    private static final class Live<T> extends CompoundTag {
        private final T value;
        private final Function<T, CompoundTag> save;

        Live(T value, Function<T, CompoundTag> save) {
            this.value = value;
            this.save = save;
        }

        @Override public CompoundTag copy() { return save.apply(value); }
        @Override public boolean equals(Object other) { return copy().equals(other); }
        @Override public int hashCode() { return copy().hashCode(); }
        @Override public String toString() { return copy().toString(); }
    }
}
