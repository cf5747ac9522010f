/*
 * Pure static arithmetic used by rule edits, by the scaling of skill gains and by mob EP bonuses.
 */
package com.garvelia.tensura_framework_control.rule;

/** The arithmetic of rule edits, mastery and learning gains, and mob EP bonuses. */
public final class RuleMath {
    private RuleMath() {}

    /** An edit needs permission level 2 and the revision the editor last saw. */
    public static boolean mayEdit(int permission, long revision, long activeRevision) {
        return permission >= 2 && revision == activeRevision;
    }

    /** Only the gain from old to proposed is scaled; a multiplier of 1 leaves proposed as it is. */
    public static double scaledIncrement(double old, double proposed, double multiplier) {
        // With old 0, proposed 2 and multiplier 2, the result is 0 + (2 − 0) × 2 = 4. With a
        // multiplier of 1, proposed is returned without rounding through the subtraction.
        return multiplier == 1D ? proposed : old + (proposed - old) * multiplier;
    }

    /** The EP bonus is split evenly over aura and magicule, so each base moves by half the change. */
    public static double epDelta(double applied, double requested) {
        return (requested - applied) / 2D;
    }
}
