// Stand-in for Minecraft's pack entry (the engine is not served here): a pack known to a repository, by id.
package net.minecraft.server.packs.repository;

public record Pack(String getId) {}
