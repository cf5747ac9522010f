/*
 * Keeps learning progress, stored as negative mastery, consistent when a rule changes how many
 * learning points a skill needs. created records the requirement in effect for a new learning
 * instance. prepare re-bases mastery against the current requirement and carries any overflow in
 * an excess tag, and committed drops that excess. Tracking is limited to skills whose
 * getAcquirementMastery is declared by TensuraSkill itself.
 */
package com.garvelia.tensura_framework_control.framework;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

/**
 * Normalizes negative learning progress for skills whose
 * getAcquirementMastery comes from TensuraSkill.
 */
public final class LearningProgress {
    private static final String REQUIRED = "tensura_framework_control_learning_required";
    private static final String EXCESS = "tensura_framework_control_learning_excess";

    private LearningProgress() {}

    public static void created(ManasSkillInstance instance) {
        // Only skills that keep TensuraSkill's getAcquirementMastery are tracked.
        try {
            java.lang.reflect.Method method = instance.getSkill().getClass()
                .getMethod("getAcquirementMastery", LivingEntity.class);
            if (method.getDeclaringClass() != TensuraSkill.class) return;
        } catch (ReflectiveOperationException reflectionFailure) {
            return;
        }
        if (instance.getMastery() >= 0) return;
        ProgressHooks.track(instance);
        // Stores the requirement as the positive size of the starting negative mastery.
        instance.getOrCreateTag().putDouble(REQUIRED, -instance.getMastery());
        instance.markDirty();
    }

    public static void prepare(ManasSkillInstance instance) {
        if (instance.getMastery() >= 0) return;
        Integer customRequired = FrameworkHooks.learningOverride(instance.getSkill());
        // There is nothing to re-base when the skill has no custom rule and was never tracked.
        if (customRequired == null
            && (instance.getTag() == null || !instance.getTag().contains(REQUIRED))) return;

        CompoundTag tag = instance.getOrCreateTag();
        double vanilla = TensuraSkill.BASE_CONFIG.Learning.learningPointRequirement;
        double oldRequired = tag.contains(REQUIRED) ? tag.getDouble(REQUIRED) : vanilla;
        double required = customRequired == null ? vanilla : customRequired;
        // Points earned are oldRequired plus the negative mastery plus any stored excess. For
        // example, required 100 with mastery -40 gives 60. With a new requirement of 50, excess is
        // 10, mastery becomes -ulp(50) and about 10 is stored. With a new requirement of 200,
        // mastery becomes -140 and stored excess becomes 0.
        double total = oldRequired + instance.getMastery() + tag.getDouble(EXCESS);
        double excess = total - required;
        // Mastery stays strictly negative, so the skill remains in the learning stage, and any
        // overflow beyond the requirement moves into EXCESS.
        double mastery = Math.min(-Math.ulp(required), excess);

        tag.putDouble(REQUIRED, required);
        tag.putDouble(EXCESS, excess - mastery);
        if (instance.getMastery() != mastery) instance.setMastery(mastery);
        instance.markDirty();
    }

    public static double excess(ManasSkillInstance instance) {
        // An instance without a tag reports 0.
        return instance.getTag() == null ? 0 : instance.getTag().getDouble(EXCESS);
    }

    public static void committed(ManasSkillInstance instance) {
        if (instance.getTag() == null) return;
        instance.getTag().remove(EXCESS);
        instance.markDirty();
    }
}
