// Stand-in for Architectury's platform queries (the library is not served here).
package dev.architectury.platform;

import java.nio.file.Path;

public final class Platform {
    private Platform() {}

    /** The system property architectury.gameFolder when set, else the working folder (user.dir). */
    public static Path getGameFolder() {
        // Architectury takes this folder from the running mod loader; these system properties
        // belong to this stub alone.
        String folder = System.getProperty("architectury.gameFolder");
        return Path.of(folder != null ? folder : System.getProperty("user.dir")).toAbsolutePath().normalize();
    }

    /** The system property architectury.configFolder when set, else "config" in the game folder. */
    public static Path getConfigFolder() {
        String folder = System.getProperty("architectury.configFolder");
        return folder != null ? Path.of(folder).toAbsolutePath().normalize() : getGameFolder().resolve("config");
    }

    /** There is no loader here, so no other mod counts as loaded. */
    public static boolean isModLoaded(String id) {
        return false;
    }
}
