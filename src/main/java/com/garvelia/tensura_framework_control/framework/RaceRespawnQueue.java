/*
 * Defers race respawn handling from the respawn event to the end of the next server tick. The
 * respawn listener queues the player's UUID, and the post-tick listener looks each player up and
 * calls RaceSkillHooks.respawn. Every init call registers a new set of these listeners.
 */
package com.garvelia.tensura_framework_control.framework;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class RaceRespawnQueue {
    private static final Set<UUID> PENDING = new HashSet<>();

    private RaceRespawnQueue() {}

    public static void init() {
        PlayerEvent.PLAYER_RESPAWN.register((player, endConquered, reason) -> {
            // Players returning from the End with endConquered true are not queued.
            if (!endConquered) PENDING.add(player.getUUID());
        });
        TickEvent.SERVER_POST.register(server -> {
            // Iterating over a copy lets entries be removed inside the loop. Players who left
            // before the tick are dropped.
            for (UUID id : Set.copyOf(PENDING)) {
                PENDING.remove(id);
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                if (player != null) RaceSkillHooks.respawn(player, false);
            }
        });
        // Clearing the queue on stop keeps UUIDs from carrying over to the next server started in
        // the same JVM.
        LifecycleEvent.SERVER_STOPPED.register(server -> PENDING.clear());
    }
}
