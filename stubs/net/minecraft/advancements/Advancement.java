// Stand-in for Minecraft's advancement (the engine is not served here): its parent and its criteria requirements.
package net.minecraft.advancements;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/**
 * Minecraft's Advancement record also holds display, rewards, criteria and more; only the parent
 * and the requirements are kept here.
 */
public record Advancement(Optional<ResourceLocation> parent, AdvancementRequirements requirements) {}
