/*
 * Callers cast a LivingEntity to this interface to reach its MobSkillState.
 */
package com.garvelia.tensura_framework_control.framework;

/** Added to every LivingEntity by MobSkillEntityMixin: the mob skill policy state. */
public interface FrameworkControlMobSkillState {
    MobSkillState frameworkControl$mobSkills();
}
