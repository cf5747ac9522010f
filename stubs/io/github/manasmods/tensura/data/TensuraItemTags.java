// Stand-in for the host mod's item tags (the mod is not served here).
package io.github.manasmods.tensura.data;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class TensuraItemTags {
    /** Weapons magic can be cast through. */
    public static final TagKey<Item> SPELL_CAST_WEAPONS =
            TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("tensura", "spell_cast_weapons"));

    private TensuraItemTags() {}
}
