// Stand-in for Minecraft's defaulted registry (the engine is not served here): unknown ids read as the
// default entry and unknown values as the default id.
package net.minecraft.core;

public interface DefaultedRegistry<T> extends Registry<T> {
}
