/*
 * Callers cast a LivingEntity to this interface to read or store per-entity state.
 */
package com.garvelia.tensura_framework_control.framework;

/** Added to every LivingEntity by LivingEntityMixin: the EP bonus applied and the race overrides. */
public interface FrameworkControlEntityState {
    double frameworkControl$getAppliedEP();

    void frameworkControl$setAppliedEP(double value);

    RaceOverrideState frameworkControl$raceOverrides();
}
