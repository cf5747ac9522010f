// Stand-in for Minecraft's command output receiver (the engine is not served here): where a command's
// feedback goes. A lambda taking the message is a complete receiver.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface CommandSource {
    void sendSystemMessage(Component message);

    default boolean acceptsSuccess() { return true; }

    default boolean acceptsFailure() { return true; }

    default boolean shouldInformAdmins() { return true; }
}
