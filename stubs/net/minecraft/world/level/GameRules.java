// Stand-in for Minecraft's game rules (the engine is not served here): typed rules registered once by
// key (register(...)), with one value per GameRules instance created from the rule's default.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    private static final Map<Key<?>, Type<?>> RULE_TYPES = new LinkedHashMap<>();
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = register("doMobSpawning", Category.SPAWNING, BooleanValue.create(true));

    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    public static synchronized <T extends Value<T>> Key<T> register(String id, Category category, Type<T> type) {
        Key<T> key = new Key<>(id, category);
        if (RULE_TYPES.putIfAbsent(key, type) != null) throw new IllegalStateException("Duplicate game rule registration for " + id);
        return key;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends Value<T>> T getRule(Key<T> key) {
        // Values are made on first lookup, so a rule registered after this instance still appears;
        // Minecraft's GameRules copies every registered rule once when built, and returns null for
        // an unknown key where this throws.
        return (T) rules.computeIfAbsent(key, ignored -> {
            Type<?> type;
            synchronized (GameRules.class) { type = RULE_TYPES.get(key); }
            if (type == null) throw new IllegalArgumentException("Unknown game rule " + key);
            return type.createRule();
        });
    }

    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }

    public int getInt(Key<IntegerValue> key) { return getRule(key).get(); }

    public enum Category { PLAYER, MOBS, SPAWNING, DROPS, UPDATES, CHAT, MISC }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Category category;

        private Key(String id, Category category) {
            this.id = id;
            this.category = category;
        }

        @Override public boolean equals(Object other) { return other instanceof Key<?> key && key.id.equals(id); }
        @Override public int hashCode() { return id.hashCode(); }
        @Override public String toString() { return id; }
    }

    public static class Type<T extends Value<T>> {
        private final Supplier<T> factory;

        public Type(Supplier<T> factory) { this.factory = factory; }

        public T createRule() { return factory.get(); }
    }

    public abstract static class Value<T extends Value<T>> {
        public abstract String serialize();

        @Override
        public String toString() { return serialize(); }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(boolean value) { this.value = value; }

        public static Type<BooleanValue> create(boolean defaultValue) { return new Type<>(() -> new BooleanValue(defaultValue)); }

        public boolean get() { return value; }
        /**
         * The server argument is ignored; Minecraft's rule also passes it to the rule's change
         * callback.
         */
        public void set(boolean value, MinecraftServer server) { this.value = value; }

        @Override public String serialize() { return Boolean.toString(value); }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        public IntegerValue(int value) { this.value = value; }

        public static Type<IntegerValue> create(int defaultValue) { return new Type<>(() -> new IntegerValue(defaultValue)); }

        public int get() { return value; }

        @Override public String serialize() { return Integer.toString(value); }
    }
}
