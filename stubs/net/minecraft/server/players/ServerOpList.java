// Stand-in for Minecraft's operator list (the engine is not served here): one entry per player UUID, kept in memory.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.UUID;

public class ServerOpList {
    /**
     * This list lives only in memory, while Minecraft's op list is loaded from and saved to
     * ops.json.
     */
    private final Map<UUID, ServerOpListEntry> entries = new ConcurrentHashMap<>();

    /** Adds the entry, replacing any entry for the same player. */
    public void add(ServerOpListEntry entry) { entries.put(entry.getUser().getId(), entry); }

    public void remove(GameProfile profile) { entries.remove(profile.getId()); }

    /** Null when the player is not an operator. */
    public ServerOpListEntry get(GameProfile profile) { return entries.get(profile.getId()); }
}
