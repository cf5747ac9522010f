/*
 * Validates and applies edits to a mob's skill policy in a Rules value. Each edit checks access,
 * then the key and its registration, before anything changes. The add and remove logic is shared
 * with the race version through RaceSkillEdits.edit. Every method returns the updated Rules and
 * leaves the argument as it was handed in.
 */
package com.garvelia.tensura_framework_control.rule;

import java.util.function.Predicate;

/** The mob counterpart of RaceSkillEdits, for "mob:" entry keys and the mob skill policies. */
public final class MobSkillEdits {
    private MobSkillEdits() {}

    /** @return the key itself, when it is "mob:" followed by a valid registry id. */
    public static String mobKey(String entry) {
        if (entry == null || !entry.startsWith("mob:")) throw new IllegalArgumentException("Invalid mob key: " + entry);
        // RaceSkillPolicy.id is called only for its validation; its return value is discarded.
        // substring(4) drops "mob:".
        RaceSkillPolicy.id(entry.substring(4));
        return entry;
    }

    /**
     * Mobs follow the same permission and revision rule as races.
     */
    public static void access(int permission, long revision, Rules active) {
        RaceSkillEdits.access(permission, revision, active);
    }

    public static Rules change(Rules active, int permission, long revision, String entry, String kind,
            String operation, String skill, Predicate<String> registeredMob, Predicate<String> registeredSkill,
            Predicate<String> learnableSkill, boolean removalSupported) {
        requireMob(permission, revision, active, entry, registeredMob);
        // The current policy for the key is the base, so edits to the other skill kind survive.
        return active.changeMobSkills(entry, RaceSkillEdits.edit(active.mobSkillPolicy(entry), kind, operation, skill,
                registeredSkill, learnableSkill, removalSupported));
    }

    public static Rules reset(Rules active, int permission, long revision, String entry, Predicate<String> registeredMob) {
        requireMob(permission, revision, active, entry, registeredMob);
        // A reset passes null where a change passes a policy.
        return active.changeMobSkills(entry, null);
    }

    private static void requireMob(int permission, long revision, Rules active, String entry, Predicate<String> registeredMob) {
        access(permission, revision, active);
        // The permission and revision checks run first, so those errors win over key and registry
        // errors.
        if (!registeredMob.test(mobKey(entry).substring(4))) throw new IllegalArgumentException("Unknown mob registry ID");
    }
}
