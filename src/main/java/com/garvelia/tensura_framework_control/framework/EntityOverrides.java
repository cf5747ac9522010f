/*
 * Applies rule-driven overrides to living entities on the server: race attribute values go through
 * each entity's RaceOverrideState, and a per-mob-type EP bonus is added to max aura and max
 * magicule. start registers an entity-add listener and also processes entities that are already
 * loaded. tick reapplies both overrides every 20 ticks. Race transitions and race resets bracket a
 * race change, so overrides are released or removed before the change and applied again after it.
 * The EP already applied is stored on the entity, so each pass applies only the change toward the
 * requested value.
 */
package com.garvelia.tensura_framework_control.framework;

import com.mojang.datafixers.util.Pair;
import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.mixin.FrameworkControlAttributeAccess;
import com.garvelia.tensura_framework_control.rule.RuleMath;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;

/** Entity lifecycle bridge for race attribute and mob EP overrides. */
public final class EntityOverrides {
    /**
     * Keys are compared by object identity, and each value is the nesting depth of an open
     * transition on this thread.
     */
    private static final ThreadLocal<Map<LivingEntity, Integer>> RACE_TRANSITIONS =
        ThreadLocal.withInitial(IdentityHashMap::new);
    private static final EntityEvent.Add ADDED = (entity, level) -> {
        if (entity instanceof LivingEntity living && !level.isClientSide()) initialized(living);
        return EventResult.pass();
    };

    private EntityOverrides() {}
    public static void start(MinecraftServer server) {
        // Unregistering first keeps the listener registered only once if start runs again.
        EntityEvent.ADD.unregister(ADDED);
        EntityEvent.ADD.register(ADDED);
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof LivingEntity living) initialized(living);
            }
        }
    }

    public static void stop() {
        EntityEvent.ADD.unregister(ADDED);
        RACE_TRANSITIONS.remove();
    }

    private static void initialized(LivingEntity entity) {
        if (FrameworkControl.server() == null) return;
        try {
            refreshRace(entity);
            // Players never receive mob EP, and entities whose existence storage skips EP drop are
            // left out at this point.
            if (!(entity instanceof Player) && !TensuraStorages.getExistenceFrom(entity).isSkippingEPDrop()) applyMobEP(entity);
        } catch (RuntimeException throwable) {
            // The warning key includes the entity type, so failures are reported once per type.
            FrameworkControl.warnOnce("ep-initialization:" + entity.getType(), throwable);
        }
    }

    public static Pair<Double, Double> range(
        ManasRace race,
        Pair<Double, Double> original,
        String prefix
    ) {
        // Rules are looked up under "race:<registry name>" with the fields "<prefix>_min" and
        // "<prefix>_max". A missing value keeps the original bound.
        String key = "race:" + race.getRegistryName();
        return Pair.of(
            FrameworkControl.rules().value(key, prefix + "_min", original.getFirst()),
            FrameworkControl.rules().value(key, prefix + "_max", original.getSecond())
        );
    }

    public static void tick(LivingEntity entity) {
        if (entity.level().isClientSide || FrameworkControl.server() == null) return;
        // Mob skill initialization runs on every server tick, before the 20-tick throttle below.
        MobSkillHooks.initialized(entity);
        if (entity.tickCount % 20 != 0) return;
        try {
            refreshRace(entity);
            if (!(entity instanceof Player)) applyMobEP(entity);
        } catch (RuntimeException throwable) {
            FrameworkControl.warnOnce(entity.getType().toString(), throwable);
        }
    }

    /**
     * Releases the race overrides on the outermost of nested transitions;
     * refreshRace is suspended until the matching end.
     */
    public static boolean beginRaceTransition(LivingEntity entity) {
        if (entity.level().isClientSide || FrameworkControl.server() == null) return false;
        Map<LivingEntity, Integer> transitions = RACE_TRANSITIONS.get();
        // Only the outermost begin releases the overrides, and nested begins just raise the depth.
        // If the release throws, the entry is removed so refreshRace is not left suspended, and
        // the exception is rethrown.
        int depth = transitions.getOrDefault(entity, 0);
        transitions.put(entity, depth + 1);
        if (depth == 0) {
            try {
                ((FrameworkControlEntityState) entity).frameworkControl$raceOverrides().release(entity);
            } catch (RuntimeException throwable) {
                transitions.remove(entity);
                if (transitions.isEmpty()) RACE_TRANSITIONS.remove();
                throw throwable;
            }
        }
        return true;
    }

    public static void endRaceTransition(LivingEntity entity) {
        Map<LivingEntity, Integer> transitions = RACE_TRANSITIONS.get();
        int depth = transitions.getOrDefault(entity, 0);
        // Inner ends only lower the depth. The outermost end removes the entry and refreshes. An
        // end with no matching begin also reaches the refresh.
        if (depth > 1) {
            transitions.put(entity, depth - 1);
            return;
        }
        transitions.remove(entity);
        if (transitions.isEmpty()) RACE_TRANSITIONS.remove();
        if (FrameworkControl.server() == null) return;
        try {
            refreshRace(entity);
        } catch (RuntimeException throwable) {
            FrameworkControl.warnOnce("race-transition:" + entity.getType(), throwable);
        }
    }

    public static void refreshRace(LivingEntity entity) {
        // Skipped while this entity is inside a transition on the current thread.
        if (RACE_TRANSITIONS.get().containsKey(entity)) return;
        RaceOverrideState state = ((FrameworkControlEntityState) entity).frameworkControl$raceOverrides();
        Optional<ManasRaceInstance> instance = RaceAPI.getRaceFrom(entity).getRace();
        if (instance.isEmpty()) {
            state.clear();
            return;
        }
        ManasRace race = instance.get().getRace();
        String raceId = race.getRegistryName().toString();
        state.race(raceId);
        for (java.util.Map.Entry<Holder<Attribute>, ManasRace.AttributeTemplate> entry
            : race.getAttributeModifiers().entrySet()) {
            var attribute = entity.getAttribute(entry.getKey());
            if (attribute == null) continue;
            ResourceLocation id = BuiltInRegistries.ATTRIBUTE.getKey(entry.getKey().value());
            // The rule key is "attribute.<attribute id>" under "race:<race id>", and the value is
            // null when no rule is set.
            var requested = FrameworkControl.rules().get("race:" + raceId, "attribute." + id);
            state.refresh(id, attribute, entry.getValue().create(), requested);
        }
    }

    public static void applyMobEP(LivingEntity entity) {
        String key = "mob:" + BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        double requested = FrameworkControl.rules().value(key, "ep_bonus", 0.0);
        FrameworkControlEntityState overrideState = (FrameworkControlEntityState) entity;
        double delta = RuleMath.epDelta(overrideState.frameworkControl$getAppliedEP(), requested);
        // A zero delta means the applied EP already matches the rule, so nothing changes.
        if (delta == 0) return;
        var aura = entity.getAttribute(TensuraAttributes.MAX_AURA);
        var magicule = entity.getAttribute(TensuraAttributes.MAX_MAGICULE);
        // Without both attributes nothing is applied and the applied EP is not updated, so the
        // next pass tries again.
        if (aura == null || magicule == null) return;
        var storage = TensuraStorages.getExistenceFrom(entity);
        // The delta is added in full to both base values, clamped at 0. Current aura and magicule
        // move by the same delta and are clamped to the range from 0 to the new max. For example,
        // base 100 and current 80 with a delta of 50 give base 150 and current 130.
        administrativeBase(aura, Math.max(0, aura.getBaseValue() + delta));
        administrativeBase(magicule, Math.max(0, magicule.getBaseValue() + delta));
        storage.setAura(Math.max(0, Math.min(aura.getValue(), storage.getAura() + delta)));
        storage.setMagicule(Math.max(0, Math.min(magicule.getValue(), storage.getMagicule() + delta)));
        storage.markDirty();
        // Stores the requested total, not the delta, so the next epDelta call works from this
        // value.
        overrideState.frameworkControl$setAppliedEP(requested);
    }

    public static void beforeRaceReset(LivingEntity entity) {
        if (entity.level().isClientSide || entity instanceof Player) return;
        FrameworkControlEntityState overrideState = (FrameworkControlEntityState) entity;
        double old = overrideState.frameworkControl$getAppliedEP();
        if (old == 0) return;
        var aura = entity.getAttribute(TensuraAttributes.MAX_AURA);
        var magicule = entity.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (aura != null) {
            // Subtracts half of the applied EP from each base, clamped at 0, so an applied 200
            // lowers each base by 100. Applied EP is then reset to 0, so afterRaceReset applies
            // the full request again.
            administrativeBase(aura, Math.max(0, aura.getBaseValue() - old / 2.0));
        }
        if (magicule != null) {
            administrativeBase(magicule, Math.max(0, magicule.getBaseValue() - old / 2.0));
        }
        overrideState.frameworkControl$setAppliedEP(0.0);
    }

    public static void afterRaceReset(LivingEntity entity) {
        if (!entity.level().isClientSide) initialized(entity);
    }

    /**
     * Writes the base value through the mixin accessor and then marks the attribute dirty.
     */
    private static void administrativeBase(AttributeInstance attribute, double value) {
        FrameworkControlAttributeAccess access = (FrameworkControlAttributeAccess) attribute;
        access.frameworkControl$base(value);
        access.frameworkControl$dirty();
    }
}
