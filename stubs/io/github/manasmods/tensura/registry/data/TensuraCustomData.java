// Stand-in for the host mod's data-pack registry keys (the mod is not served here).
package io.github.manasmods.tensura.registry.data;

import io.github.manasmods.tensura.data.existence.EntityExistenceData;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class TensuraCustomData {
    /** Key of the registry of EntityExistenceData entries. */
    public static final ResourceKey<Registry<EntityExistenceData>> ENTITY_EXISTENCE =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("tensura", "entity_existence"));

    private TensuraCustomData() {}
}
