// Stand-in for Minecraft's per-player advancement progress (the engine is not served here). Not final
// and with these field and method names: the project's mixin accessor reads and writes them.
package net.minecraft.server;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new LinkedHashMap<>();
    private final Set<AdvancementHolder> visible = new HashSet<>();
    private final Set<AdvancementHolder> progressChanged = new HashSet<>();
    private final Set<AdvancementNode> rootsToUpdate = new HashSet<>();
    private AdvancementHolder lastSelectedTab;
    private boolean isFirstPacket = true;
    private boolean listening;

    public PlayerAdvancements(ServerAdvancementManager manager, ServerPlayer player) {
        this.player = player;
        registerListeners(manager);
    }

    /** Starts progress for every advancement that is not done yet. */
    private void registerListeners(ServerAdvancementManager manager) {
        // Only starts progress and sets a flag. Unlike Minecraft, no criterion listeners are
        // registered and no saved progress is read, so nothing in this class ever completes an
        // advancement.
        for (AdvancementHolder holder : manager.getAllAdvancements()) getOrStartProgress(holder);
        listening = true;
    }

    public void stopListening() { listening = false; }

    public AdvancementProgress getOrStartProgress(AdvancementHolder holder) {
        return progress.computeIfAbsent(holder, key -> {
            AdvancementProgress started = new AdvancementProgress();
            started.update(key.value().requirements());
            return started;
        });
    }
}
