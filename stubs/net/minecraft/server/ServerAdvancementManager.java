// Stand-in for Minecraft's loaded advancements (the engine is not served here): the advancements by id.
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    /**
     * Holds only the advancements passed in; Minecraft's loads them from data packs.
     */
    public ServerAdvancementManager(Collection<AdvancementHolder> advancements) {
        advancements.forEach(holder -> this.advancements.put(holder.id(), holder));
    }

    public Collection<AdvancementHolder> getAllAdvancements() { return List.copyOf(advancements.values()); }
}
