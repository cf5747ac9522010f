// Stand-in for NeoForge's payload context (networking is not served here).
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;

/**
 * NeoForge's context also offers enqueueWork, reply and disconnect, which this stub lacks.
 */
public interface IPayloadContext {
    /** The sending player on the server; the client's own player on the client. */
    Player player();

    PacketFlow flow();

    static IPayloadContext of(Player player, PacketFlow flow) {
        record Context(Player player, PacketFlow flow) implements IPayloadContext {}
        return new Context(player, flow);
    }
}
