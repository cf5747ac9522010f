// Stand-in for Minecraft's default attribute table (the engine is not served here): the attribute
// supplier of each living entity type. register(...) adds or replaces one.
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new ConcurrentHashMap<>();

    static {
        register(EntityType.PLAYER, AttributeSupplier.builder().add(Attributes.MAX_HEALTH, 20.0).add(Attributes.ATTACK_DAMAGE, 1.0).build());
        register(EntityType.ZOMBIE, AttributeSupplier.builder().add(Attributes.MAX_HEALTH, 20.0).add(Attributes.ATTACK_DAMAGE, 3.0).build());
        register(EntityType.COW, AttributeSupplier.builder().add(Attributes.MAX_HEALTH, 10.0).build());
        // Minecraft gives the slime the general monster defaults and sets its max health from its
        // size; here it is a fixed 16.
        register(EntityType.SLIME, AttributeSupplier.builder().add(Attributes.MAX_HEALTH, 16.0).add(Attributes.ATTACK_DAMAGE).build());
    }

    private DefaultAttributes() {}

    /**
     * Minecraft's table is fixed and has no such method; here any type can be added or replaced at
     * run time.
     */
    public static void register(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    /** Null when the type has no supplier. */
    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        return SUPPLIERS.get(type);
    }

    public static boolean hasSupplier(EntityType<?> type) {
        return SUPPLIERS.containsKey(type);
    }
}
