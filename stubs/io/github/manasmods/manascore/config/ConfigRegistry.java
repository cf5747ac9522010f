// Stand-in for ManasCore's config registry (the library is not served here).
package io.github.manasmods.manascore.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One config object per class, made with its public no-argument constructor on first request. */
public final class ConfigRegistry {
    private static final Map<Class<?>, Object> CONFIGS = new ConcurrentHashMap<>();

    private ConfigRegistry() {}

    public static <T> T getConfig(Class<T> type) {
        return type.cast(CONFIGS.computeIfAbsent(type, key -> {
            try {
                return key.getConstructor().newInstance();
            } catch (ReflectiveOperationException failure) {
                throw new IllegalArgumentException("Config class needs a public no-argument constructor: " + key.getName(), failure);
            }
        }));
    }
}
