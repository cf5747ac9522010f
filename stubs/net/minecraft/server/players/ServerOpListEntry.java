// Stand-in for Minecraft's operator entry (the engine is not served here): a profile with its permission level.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

public class ServerOpListEntry {
    private final GameProfile user;
    private final int level;
    /**
     * This has no getter here, unlike Minecraft's getBypassesPlayerLimit().
     */
    private final boolean bypassesPlayerLimit;

    public ServerOpListEntry(GameProfile user, int level, boolean bypassesPlayerLimit) {
        this.user = user;
        this.level = level;
        this.bypassesPlayerLimit = bypassesPlayerLimit;
    }

    public GameProfile getUser() { return user; }
    public int getLevel() { return level; }
}
