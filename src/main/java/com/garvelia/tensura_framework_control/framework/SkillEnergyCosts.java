/*
 * Computes a skill mode's energy cost from its native cost and optional override values.
 */
package com.garvelia.tensura_framework_control.framework;

/** The energy a skill mode pays before the caller's own multiplier. */
public final class SkillEnergyCosts {
    private SkillEnergyCosts() {}

    /**
     * A fixed cost replaces the native one, and a multiplier scales whichever applies. Negative or
     * non-finite rules are malformed.
     */
    public static double paymentBase(double nativeCost, Double fixed, Double multiplier) {
        // && binds tighter than ||, so each clause checks one rule on its own. A NaN or negative
        // value fails the check.
        if (fixed != null && !(Double.isFinite(fixed) && fixed >= 0)
                || multiplier != null && !(Double.isFinite(multiplier) && multiplier >= 0))
            throw new IllegalArgumentException("Malformed energy rule: cost " + fixed + ", multiplier " + multiplier);
        double base = fixed != null ? fixed : nativeCost;
        // Native 10 with multiplier 1.5 gives 15. Fixed 4 with multiplier 2 gives 8. With neither
        // override, the result is 10.
        return multiplier != null ? base * multiplier : base;
    }
}
