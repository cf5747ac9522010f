// Stand-in for the host mod's attributes (the mod is not served here).
package io.github.manasmods.tensura.registry.attribute;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

/**
 * Registered in BuiltInRegistries.ATTRIBUTE when this class loads, and then added (at their
 * default values) to the default attributes of every living entity type registered by then, so
 * entities created afterwards have them.
 */
public final class TensuraAttributes {
    /** Maximum aura; the current aura is IExistence.getAura(). */
    public static final Holder<Attribute> MAX_AURA = register("max_aura", 0D, 1_000_000_000_000D);
    /** Maximum magicule; the current magicule is IExistence.getMagicule(). */
    public static final Holder<Attribute> MAX_MAGICULE = register("max_magicule", 0D, 1_000_000_000_000D);
    public static final Holder<Attribute> AURA_GAIN = register("aura_gain", 1D, 1_000_000D);
    public static final Holder<Attribute> MAGICULE_GAIN = register("magicule_gain", 1D, 1_000_000D);
    public static final Holder<Attribute> MAGIC_COST_MULTIPLIER = register("magic_cost_multiplier", 1D, 1_000_000D);

    static {
        List<Holder<Attribute>> added = List.of(MAX_AURA, MAX_MAGICULE, AURA_GAIN, MAGICULE_GAIN, MAGIC_COST_MULTIPLIER);
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            @SuppressWarnings("unchecked")
            EntityType<? extends LivingEntity> living = (EntityType<? extends LivingEntity>) type;
            AttributeSupplier supplier = DefaultAttributes.getSupplier(living);
            if (supplier == null) continue;
            AttributeSupplier.Builder builder = new AttributeSupplier.Builder(supplier);
            for (Holder<Attribute> attribute : added) if (!supplier.hasAttribute(attribute)) builder.add(attribute);
            DefaultAttributes.register(living, builder.build());
        }
    }

    private TensuraAttributes() {}

    private static Holder<Attribute> register(String name, double defaultValue, double max) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensura", name);
        return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, id,
                new RangedAttribute("attribute.name.tensura." + name, defaultValue, 0D, max));
    }
}
