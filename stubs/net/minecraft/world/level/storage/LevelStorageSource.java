// Stand-in for Minecraft's world storage folder (the engine is not served here): the folder that holds the saved worlds.
package net.minecraft.world.level.storage;

import java.nio.file.Path;

public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public Path getBaseDir() { return baseDir; }
}
