// Stand-in for Minecraft's vanilla attributes (the engine is not served here), registered in BuiltInRegistries.ATTRIBUTE.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Attributes {
    /**
     * Only these two attributes are registered in this stub; Minecraft registers many more, such
     * as movement speed and armor.
     */
    public static final Holder<Attribute> ATTACK_DAMAGE =
            register("generic.attack_damage", new RangedAttribute("attribute.name.generic.attack_damage", 2.0, 0.0, 2048.0));
    public static final Holder<Attribute> MAX_HEALTH =
            register("generic.max_health", new RangedAttribute("attribute.name.generic.max_health", 20.0, 1.0, 1024.0));

    private Attributes() {}

    private static Holder<Attribute> register(String id, Attribute attribute) {
        return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, ResourceLocation.withDefaultNamespace(id), attribute);
    }

    /** Runs the registrations above; called by BuiltInRegistries. */
    public static void bootstrap() {}
}
