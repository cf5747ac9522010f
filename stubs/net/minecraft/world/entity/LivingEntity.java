// Stand-in for Minecraft's living entity (the engine is not served here): attributes from its type's
// default supplier, health, damage and death, status effects, equipment and item use. Not final:
// the project's mixins target it.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private boolean dead;
    public int deathTime;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    private DamageSource lastDamageSource;

    /** Throws when no default attributes (with MAX_HEALTH) are registered for the type in DefaultAttributes. */
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        if (supplier == null || !supplier.hasAttribute(Attributes.MAX_HEALTH))
            throw new IllegalStateException("No default attributes with max health registered for entity type " + type);
        attributes = new AttributeMap(supplier);
        health = getMaxHealth();
    }

    // Attributes

    /** Null when this entity does not have the attribute. */
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }

    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }

    public double getAttributeBaseValue(Holder<Attribute> attribute) { return attributes.getBaseValue(attribute); }

    // Health, damage and death

    public float getHealth() { return health; }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void setHealth(float health) { this.health = Math.max(0F, Math.min(getMaxHealth(), health)); }
    public boolean isDeadOrDying() { return health <= 0F; }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0F; }

    /** Takes the damage from health unless invulnerable, dead or still in the cooldown after the last hit. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Within the cooldown (invulnerableTime above 10) every hit is refused here, while
        // Minecraft lets a stronger hit through for its difference over the last one; armor,
        // absorption and effects are not applied either, so the full amount comes off health.
        if (isInvulnerableTo(source) || isDeadOrDying() || invulnerableTime > 10) return false;
        lastDamageSource = source;
        setHealth(health - amount);
        invulnerableTime = 20;
        if (isDeadOrDying()) die(source);
        return true;
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        // Only marks the entity dead; Minecraft's die also drops loot, credits the killer and
        // tells the level about the death.
        dead = true;
    }

    @Override
    public void tick() {
        super.tick();
        if (invulnerableTime > 0) invulnerableTime--;
        activeEffects.values().removeIf(effect -> !effect.tick());
        if (isDeadOrDying() && ++deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
    }

    // Effects

    /** Adds or replaces the effect of the same type. */
    public boolean addEffect(MobEffectInstance effect) {
        // Always replaces and returns true here; Minecraft merges with an existing effect of the
        // same type, keeping the stronger or longer one, and refuses effects the entity cannot
        // receive.
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean removeEffect(Holder<MobEffect> effect) { return activeEffects.remove(effect) != null; }

    // Equipment and item use

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    /** Starts using the item in the hand; nothing happens when the hand is empty. */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        usedItemHand = hand;
    }

    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public void stopUsingItem() { useItem = ItemStack.EMPTY; }

    /** Whether items are used up; only creative players have infinite materials. */
    public boolean hasInfiniteMaterials() { return false; }

    // Saved data

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Only health, attributes and effects are saved here; Minecraft also saves hurt and death
        // timers, absorption and other state.
        tag.putFloat("Health", health);
        tag.put("attributes", attributes.save());
        ListTag effects = new ListTag();
        for (MobEffectInstance effect : activeEffects.values()) {
            ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(effect.getEffect().value());
            if (id == null) continue;
            CompoundTag effectTag = new CompoundTag();
            effectTag.putString("id", id.toString());
            effectTag.putInt("amplifier", effect.getAmplifier());
            effectTag.putInt("duration", effect.getDuration());
            effectTag.putBoolean("ambient", effect.isAmbient());
            effectTag.putBoolean("show_particles", effect.isVisible());
            effects.add(effectTag);
        }
        if (!effects.isEmpty()) tag.put("active_effects", effects);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("attributes", Tag.TAG_LIST)) attributes.load(tag.getList("attributes", Tag.TAG_COMPOUND));
        if (tag.contains("active_effects", Tag.TAG_LIST)) {
            activeEffects.clear();
            for (Tag element : tag.getList("active_effects", Tag.TAG_COMPOUND)) {
                CompoundTag effectTag = (CompoundTag) element;
                ResourceLocation id = ResourceLocation.tryParse(effectTag.getString("id"));
                if (id == null) continue;
                BuiltInRegistries.MOB_EFFECT.getHolder(id).ifPresent(effect -> addEffect(new MobEffectInstance(effect,
                        effectTag.getInt("duration"), effectTag.getInt("amplifier"),
                        effectTag.getBoolean("ambient"), effectTag.getBoolean("show_particles"))));
            }
        }
        if (tag.contains("Health", 99)) setHealth(tag.getFloat("Health"));
    }
}
