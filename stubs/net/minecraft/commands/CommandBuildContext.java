// Stand-in for Minecraft's command build context (the engine is not served here): the registries commands may look things up in.
package net.minecraft.commands;

import net.minecraft.core.RegistryAccess;

@FunctionalInterface
public interface CommandBuildContext {
    RegistryAccess registryAccess();

    static CommandBuildContext simple(RegistryAccess registries) { return () -> registries; }
}
