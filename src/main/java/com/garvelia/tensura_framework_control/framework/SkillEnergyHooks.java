/*
 * Computes the aura and magicule cost a Tensura skill pays per mode, replacing the native cost
 * with configured fixed values or multipliers, and records each computed cost for later
 * inspection. support decides per skill class, through cached reflection, whether the standard
 * dispatcher and payment methods are in use. paymentCost, reached directly or through the aura and
 * magicule wrappers, returns the native cost unless the call is server side, the mode lies in 0 to
 * 127 and support passes; it then delegates to SkillEnergyCosts.paymentBase and stores an
 * Observation. rejectMagicBeforeWeaponPayment separately checks whether a managed Magic skill has
 * too little aura.
 */
package com.garvelia.tensura_framework_control.framework;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.rule.Rules;

import dev.architectury.platform.Platform;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;

/// Dispatcher observations and ownership guards for configured skill energy costs.
public final class SkillEnergyHooks {
    private SkillEnergyHooks() {}

    /**
     * Builds rule field names per mode: AURA.field(2) is "energy_aura.2" and
     * AURA.multiplierField(2) is "energy_aura_multiplier.2".
     */
    public enum Channel {
        AURA("energy_aura"),
        MAGICULE("energy_magicule");

        private final String key;

        Channel(String key) {
            this.key = key;
        }

        public String field(int mode) {
            return key + "." + mode;
        }

        public String multiplierField(int mode) {
            return key + "_multiplier." + mode;
        }
    }

    /**
     * reason is a key naming which check decided the result.
     */
    public record Support(boolean supported, String reason) {}

    /**
     * The last cost computed for one skill, mode and channel; context is a readable summary of
     * stage, mastery, costs and time.
     */
    public record Observation(
            double nativeCost,
            double paymentBase,
            float callMultiplier,
            String context) {}

    private record Key(String skill, int mode, Channel channel) {}

    /**
     * A concurrent map allows puts and reads from different threads; each new computation for the
     * same key replaces the earlier one.
     */
    private static final Map<Key, Observation> OBSERVED = new ConcurrentHashMap<>();

    /**
     * Computed once per skill class and cached; the int/float overload must come from TensuraSkill
     * itself, and the double/double payment overload from TensuraSkill or Magic, or the class is
     * unsupported.
     */
    private static final ClassValue<Support> DECLARED_SUPPORT = new ClassValue<>() {
        @Override
        protected Support computeValue(Class<?> type) {
            try {
                Class<?> dispatcher = type.getMethod(
                        "isOutOfEnergy",
                        LivingEntity.class,
                        ManasSkillInstance.class,
                        int.class,
                        float.class)
                        .getDeclaringClass();
                if (dispatcher != TensuraSkill.class) {
                    return new Support(false, "tensura_framework_control.energy.custom_dispatcher");
                }
                Class<?> payment = type.getMethod(
                        "isOutOfEnergy",
                        LivingEntity.class,
                        ManasSkillInstance.class,
                        double.class,
                        double.class)
                        .getDeclaringClass();
                if (payment != TensuraSkill.class && payment != Magic.class) {
                    return new Support(false, "tensura_framework_control.energy.custom_payment");
                }
                return new Support(true, "tensura_framework_control.energy.common_payment_only");
            } catch (ReflectiveOperationException | LinkageError failure) {
                return new Support(false, "tensura_framework_control.energy.unavailable");
            }
        }
    };

    public static Support support(TensuraSkill skill) {
        // When the mysticism mod is loaded, a skill is unsupported unless it implements the bridge
        // and reports a replacement; this runs on every call, ahead of the cached per-class
        // result.
        if (Platform.isModLoaded("mysticism")
                && (!(skill instanceof FrameworkControlEnergyBridge bridge)
                || !bridge.frameworkControl$hasReplacementEnergyBridge())) {
            return new Support(false, "tensura_framework_control.energy.replaced_dispatcher");
        }
        return DECLARED_SUPPORT.get(skill.getClass());
    }

    public static Observation observed(String skill, int mode, Channel channel) {
        return OBSERVED.get(new Key(skill, mode, channel));
    }

    /// Reports whether a Magic skill with managed energy rules lacks the aura for the given cost.
    public static boolean rejectMagicBeforeWeaponPayment(
            TensuraSkill skill,
            LivingEntity entity,
            ManasSkillInstance instance,
            int mode,
            double auraCost) {
        // Client calls, infinite-material entities, out-of-range modes, mismatched instances,
        // unsupported skills and non-positive or non-finite costs are never rejected here.
        if (entity.level().isClientSide
                || entity.hasInfiniteMaterials()
                || mode < 0
                || mode >= 128
                || instance.getSkill() != skill
                || !support(skill).supported()
                || auraCost <= 0.0
                || !Double.isFinite(auraCost)) {
            return false;
        }
        try {
            // Only skills whose payment overload is declared by Magic itself are checked;
            // overrides in subclasses are left to their own logic.
            if (skill.getClass().getMethod(
                    "isOutOfEnergy",
                    LivingEntity.class,
                    ManasSkillInstance.class,
                    double.class,
                    double.class)
                    .getDeclaringClass() != Magic.class) {
                return false;
            }
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            return false;
        }
        String key = "skill:" + instance.getSkillId();
        // Any fixed or multiplier rule for this mode marks the skill as managed.
        Rules rules = FrameworkControl.rules();
        boolean managed = false;
        for (Channel channel : Channel.values()) {
            if (rules.get(key, channel.field(mode)) != null
                    || rules.get(key, channel.multiplierField(mode)) != null) {
                managed = true;
                break;
            }
        }
        if (!managed) return false;

        // Unlearnt instances (remove time -3) use the unlearnt cost multiplier.
        double required = instance.getRemoveTime() == -3
                ? auraCost * Magic.MAGIC_CONFIG.unlearntCostMultiplier
                : auraCost;
        if (required <= 0.0 || !Double.isFinite(required)) return false;
        // Written as a negated comparison so a NaN aura also counts as insufficient and rejects
        // the cast.
        return !(TensuraStorages.getExistenceFrom(entity).getAura() - required >= 0.0);
    }

    public static double replacementAuraCost(
            TensuraSkill skill,
            LivingEntity entity,
            ManasSkillInstance instance,
            int mode,
            float callMultiplier) {
        // The native aura cost for the mode is computed first and passed through as the fallback.
        return paymentCost(
                skill,
                entity,
                instance,
                mode,
                callMultiplier,
                Channel.AURA,
                skill.getAuraCost(entity, instance, mode));
    }

    public static double replacementMagiculeCost(
            TensuraSkill skill,
            LivingEntity entity,
            ManasSkillInstance instance,
            int mode,
            float callMultiplier) {
        return paymentCost(
                skill,
                entity,
                instance,
                mode,
                callMultiplier,
                Channel.MAGICULE,
                skill.getMagiculeCost(entity, instance, mode));
    }

    /**
     * Server-side entry point for both channels; every failed guard or malformed rule falls back
     * to the native cost unchanged.
     */
    public static double paymentCost(
            TensuraSkill skill,
            LivingEntity entity,
            ManasSkillInstance instance,
            int mode,
            float callMultiplier,
            Channel channel,
            double nativeCost) {
        if (entity.level().isClientSide
                || entity.hasInfiniteMaterials()
                || mode < 0
                || mode >= 128
                || instance.getSkill() != skill
                || !support(skill).supported()) {
            return nativeCost;
        }
        String id = instance.getSkillId().toString();
        Rules rules = FrameworkControl.rules();
        Double fixed = rules.get("skill:" + id, channel.field(mode));
        Double multiplier = rules.get("skill:" + id, channel.multiplierField(mode));
        final double effective;
        try {
            // fixed and multiplier are null when no rule exists; a malformed combination is warned
            // about once per skill and field, then ignored.
            effective = SkillEnergyCosts.paymentBase(nativeCost, fixed, multiplier);
        } catch (IllegalArgumentException malformed) {
            FrameworkControl.warnOnce("energy:" + id + "/" + channel.field(mode), malformed);
            return nativeCost;
        }
        // Mastery below zero is reported as the learning stage, otherwise as mastery.
        String context = "stage="
                + (instance.getMastery() < 0.0 ? "learning" : "mastery")
                + "; progress="
                + instance.getMastery()
                + "; native_cost="
                + nativeCost
                + "; payment_base="
                + effective
                + "; call_multiplier="
                + callMultiplier
                + "; time="
                + Instant.now();
        // Only successful computations are recorded; callMultiplier is stored for display but is
        // not applied to the returned cost.
        OBSERVED.put(new Key(id, mode, channel),
                new Observation(nativeCost, effective, callMultiplier, context));
        return effective;
    }

    /// Clears the in-memory dispatcher observations.
    public static void clear() {
        // Drops every recorded observation; observed returns null until the next cost computation.
        OBSERVED.clear();
    }
}
