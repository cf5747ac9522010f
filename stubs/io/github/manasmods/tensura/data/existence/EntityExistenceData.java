// Stand-in for the host mod's per-entity-type existence data (the mod is not served here).
package io.github.manasmods.tensura.data.existence;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/**
 * Data-pack entry of the TensuraCustomData.ENTITY_EXISTENCE registry: an entity type's aura and
 * magicule ranges, the skills it always has and those it may roll (id to chance).
 */
public record EntityExistenceData(ResourceLocation entity, double minAura, double maxAura,
                                  double minMagicule, double maxMagicule,
                                  Optional<List<ResourceLocation>> abilities,
                                  Optional<Map<ResourceLocation, Double>> abilitiesRandom) {
}
