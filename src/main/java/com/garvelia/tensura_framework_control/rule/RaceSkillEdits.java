/*
 * Validates and applies race skill-list edits to a Rules value. access checks the permission and
 * revision. requireRace then checks that the key names a registered race. edit rewrites one kind's
 * add and remove lists from the current policy, and Rules.changeRaceSkills returns the new Rules.
 * MobSkillEdits reuses access and edit for mob keys.
 */
package com.garvelia.tensura_framework_control.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** One include, exclude or restore of a skill in a race's future skill lists, or a reset of them. */
public final class RaceSkillEdits {
    private RaceSkillEdits() {}

    /** A permission below 2 is refused first; otherwise the revision must be the active one. */
    public static void access(int permission, long revision, Rules active) {
        // Editing is allowed only when RuleMath.mayEdit accepts the permission and the client's
        // revision against the active revision. The error names the permission problem whenever
        // the level is below 2, even if the revision is also stale.
        if (!RuleMath.mayEdit(permission, revision, active.revision()))
            throw new IllegalArgumentException(permission < 2 ? "tensura_framework_control.error.permission"
                    : "tensura_framework_control.error.revision");
    }

    public static Rules change(Rules active, int permission, long revision, String entry, String kind,
            String operation, String skill, Predicate<String> registeredRace, Predicate<String> registeredSkill,
            Predicate<String> learnableSkill, boolean removalSupported) {
        requireRace(permission, revision, active, entry, registeredRace);
        // The edit starts from the race's current policy, so each call changes one skill in one
        // kind.
        return active.changeRaceSkills(entry, edit(active.raceSkillPolicy(entry), kind, operation, skill,
                registeredSkill, learnableSkill, removalSupported));
    }

    public static Rules reset(Rules active, int permission, long revision, String entry, Predicate<String> registeredRace) {
        requireRace(permission, revision, active, entry, registeredRace);
        // A reset hands null to changeRaceSkills where a change passes a policy.
        return active.changeRaceSkills(entry, null);
    }

    private static void requireRace(int permission, long revision, Rules active, String entry, Predicate<String> registeredRace) {
        access(permission, revision, active);
        // substring(5) removes the five-character prefix from the key that raceKey returns before
        // the race lookup.
        if (!registeredRace.test(RaceSkillPolicy.raceKey(entry).substring(5)))
            throw new IllegalArgumentException("Unknown race registry ID");
    }

    /**
     * include moves the skill to the add list, exclude to the remove list, restore takes it out of
     * both; an id never stands twice in a list.
     */
    static RaceSkillPolicy edit(RaceSkillPolicy policy, String kind, String operation, String skill,
            Predicate<String> registeredSkill, Predicate<String> learnableSkill, boolean removalSupported) {
        // Only these two kinds exist; any other is rejected before the skill is looked at.
        boolean intrinsic = switch (kind) {
            case "intrinsic" -> true;
            case "learnable" -> false;
            default -> throw new IllegalArgumentException("Unknown skill kind: " + kind);
        };
        // The id is checked for validity and registration before either list is copied.
        if (!registeredSkill.test(RaceSkillPolicy.id(skill)))
            throw new IllegalArgumentException("Unknown skill registry ID: " + skill);
        // Mutable copies of the chosen kind's lists, so the policy passed in is left as it was.
        List<String> add = new ArrayList<>(intrinsic ? policy.intrinsicAdd() : policy.learnableAdd());
        List<String> remove = new ArrayList<>(intrinsic ? policy.intrinsicRemove() : policy.learnableRemove());
        switch (operation) {
            case "include" -> {
                // Only a learnable include needs learnableSkill; intrinsic includes skip that
                // check.
                if (!intrinsic && !learnableSkill.test(skill))
                    throw new IllegalArgumentException("Skill has no common learning stage: " + skill);
                remove.remove(skill);
                // Given add [a] and remove [b], including b gives add [a, b] and remove [].
                if (!add.contains(skill)) add.add(skill);
            }
            case "exclude" -> {
                // Exclude is refused outright when removal is unsupported, even for a skill
                // already on the remove list.
                if (!removalSupported) throw new IllegalArgumentException("Native skill removal is unsupported");
                add.remove(skill);
                if (!remove.contains(skill)) remove.add(skill);
            }
            case "restore" -> {
                add.remove(skill);
                // Restore is always allowed. For a skill in neither list it returns the same
                // contents.
                remove.remove(skill);
            }
            default -> throw new IllegalArgumentException("Unknown skill operation: " + operation);
        }
        // Only the edited kind's lists are replaced; the other kind's lists carry over unchanged.
        return intrinsic ? new RaceSkillPolicy(add, remove, policy.learnableAdd(), policy.learnableRemove())
                : new RaceSkillPolicy(policy.intrinsicAdd(), policy.intrinsicRemove(), add, remove);
    }
}
