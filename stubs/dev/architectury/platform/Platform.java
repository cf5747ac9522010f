// Stand-in for Architectury's platform queries (the library is not served here).
package dev.architectury.platform;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Platform {
    private static final Set<String> LOADED = ConcurrentHashMap.newKeySet();

    private Platform() {}

    /** The system property architectury.gameFolder when set, else the working folder (user.dir). */
    public static Path getGameFolder() {
        String folder = System.getProperty("architectury.gameFolder");
        return Path.of(folder != null ? folder : System.getProperty("user.dir")).toAbsolutePath().normalize();
    }

    /** The system property architectury.configFolder when set, else "config" in the game folder. */
    public static Path getConfigFolder() {
        String folder = System.getProperty("architectury.configFolder");
        return folder != null ? Path.of(folder).toAbsolutePath().normalize() : getGameFolder().resolve("config");
    }

    /** True for the ids marked loaded with setModLoaded; none is by default. */
    public static boolean isModLoaded(String id) {
        return LOADED.contains(id);
    }

    /** Stand-in only: there is no loader here, so callers declare which mods count as loaded. */
    public static void setModLoaded(String id, boolean loaded) {
        if (loaded) LOADED.add(id);
        else LOADED.remove(id);
    }
}
