/*
 * Tests the rule model. Rules values are never changed in place: each change returns a copy with
 * the revision one higher. RuleStore reads a missing file as empty rules and reports unreadable or
 * unwritable files as IOException without altering them. RaceSkillEdits and MobSkillEdits apply
 * include, exclude, restore and reset to skill rosters after checking permission and revision.
 * RuleTemplates seeds a new world once from global defaults. RuleMath holds the edit check and the
 * numeric helpers.
 */
package com.garvelia.tensura_framework_control.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuleModelTest {
    private static final String ZOMBIE = "mob:minecraft:zombie";
    private static final String HUMAN = "race:tensura:human";
    /**
     * Accepts every id, so roster edits pass the three predicate checks unless a test swaps one
     * out.
     */
    private static final Predicate<String> ANY = id -> true;

    @TempDir
    Path dir;

    @Test
    void editAndResetEachRaiseTheRevisionAndReadBackEqual() throws IOException {
        RuleStore store = new RuleStore(dir.resolve("serverconfig/tensura_framework_control/rules.json"));
        // No file exists yet, so read returns empty rules.
        Rules active = store.read();
        assertEquals(Rules.empty(), active);

        Rules edited = active.change(ZOMBIE, "ep_bonus", 200D);
        store.write(edited);
        assertEquals(1, edited.revision());
        assertEquals(200D, edited.value(ZOMBIE, "ep_bonus", 0D));
        assertEquals(edited, store.read());

        // A null value resets the field. Removing the zombie's only field leaves no entry behind,
        // not an empty map.
        Rules reset = edited.change(ZOMBIE, "ep_bonus", null);
        store.write(reset);
        assertEquals(2, reset.revision());
        assertNull(reset.get(ZOMBIE, "ep_bonus"));
        assertTrue(reset.entries().isEmpty());
        assertEquals(reset, store.read());
        // The receiver is never changed.
        assertEquals(200D, edited.get(ZOMBIE, "ep_bonus"));
    }

    @Test
    void jsonTextDependsOnlyOnContent() {
        Map<String, Double> forward = new LinkedHashMap<>(), backward = new LinkedHashMap<>();
        forward.put("a", 1D);
        forward.put("b", 2D);
        backward.put("b", 2D);
        backward.put("a", 1D);
        // The two maps differ only in insertion order, yet the stored JSON text must be identical.
        assertEquals(RuleStore.JSON.toJson(new Rules(3, 4, Map.of("skill:x:y", forward), Map.of())),
                RuleStore.JSON.toJson(new Rules(3, 4, Map.of("skill:x:y", backward), Map.of())));
    }

    @Test
    void unreadableOrUnwritableFilesThrowAndStayAsTheyWere() throws IOException {
        RuleStore broken = new RuleStore(dir.resolve("rules.json"));
        // Malformed text makes read throw, and the file keeps its bytes.
        Files.writeString(broken.path(), "{invalid-rules");
        assertThrows(IOException.class, broken::read);
        assertEquals("{invalid-rules", Files.readString(broken.path()));

        Path blocked = dir.resolve("blocked/rules.json");
        // The target path is created as a non-empty directory, so writing the rules file there
        // fails.
        Files.createDirectories(blocked.resolve("write-blocker"));
        assertThrows(IOException.class, () -> new RuleStore(blocked).write(Rules.empty()));
    }

    @Test
    void staleRevisionAndLowPermissionAreRefusedWithTheirKeys() {
        Rules active = Rules.empty().change(ZOMBIE, "ep_bonus", 1D);
        // The arguments are permission, client revision and current revision (1 after one change).
        // A stale revision 0 or a permission of 0 fails.
        assertTrue(RuleMath.mayEdit(2, 1, active.revision()));
        assertFalse(RuleMath.mayEdit(2, 0, active.revision()));
        assertFalse(RuleMath.mayEdit(0, 1, active.revision()));
        // With both permission and revision wrong, the permission key is the one reported.
        assertEquals("tensura_framework_control.error.permission", assertThrows(IllegalArgumentException.class,
                () -> RaceSkillEdits.access(0, 0, active)).getMessage());
        assertEquals("tensura_framework_control.error.revision", assertThrows(IllegalArgumentException.class,
                () -> MobSkillEdits.access(2, 0, active)).getMessage());
        // Permission 0 is refused even though revision 1 matches.
        assertEquals("tensura_framework_control.error.permission", assertThrows(IllegalArgumentException.class,
                () -> MobSkillEdits.change(active, 0, 1, ZOMBIE, "intrinsic", "include", "tensura:great_sage",
                        ANY, ANY, ANY, true)).getMessage());
    }

    @Test
    void raceRosterIncludeExcludeRestoreAndReset() {
        Rules rules = RaceSkillEdits.change(Rules.empty(), 2, 0, HUMAN, "intrinsic", "include", "tensura:great_sage",
                ANY, ANY, ANY, true);
        // Repeating the same include at the next revision leaves a single entry in the list, not a
        // duplicate.
        rules = RaceSkillEdits.change(rules, 2, 1, HUMAN, "intrinsic", "include", "tensura:great_sage", ANY, ANY, ANY, true);
        assertEquals(List.of("tensura:great_sage"), rules.raceSkillPolicy(HUMAN).intrinsicAdd());

        // Excluding moves the skill from the first list of the policy to the second.
        rules = RaceSkillEdits.change(rules, 2, 2, HUMAN, "intrinsic", "exclude", "tensura:great_sage", ANY, ANY, ANY, true);
        assertEquals(new RaceSkillPolicy(List.of(), List.of("tensura:great_sage"), List.of(), List.of()),
                rules.raceSkillPolicy(HUMAN));
        // A learnable include lands in the third list.
        rules = RaceSkillEdits.change(rules, 2, 3, HUMAN, "learnable", "include", "tensura:magic_sense", ANY, ANY, ANY, false);
        // Restore removes the skill from the excluded list, leaving only the learnable include.
        rules = RaceSkillEdits.change(rules, 2, 4, HUMAN, "intrinsic", "restore", "tensura:great_sage", ANY, ANY, ANY, true);
        assertEquals(new RaceSkillPolicy(List.of(), List.of(), List.of("tensura:magic_sense"), List.of()),
                rules.raceSkillPolicy(HUMAN));

        // A reset at revision 5 yields 6 and drops the race policy entirely, leaving no empty
        // policy.
        rules = RaceSkillEdits.reset(rules, 2, 5, HUMAN, ANY);
        assertEquals(6, rules.revision());
        assertTrue(rules.raceSkills().isEmpty());
    }

    @Test
    void mobRosterIncludeExcludeRestoreAndResetLeaveTheRestAlone() {
        // Starts with a field entry and a race policy, so the asserts at the end can check that
        // mob edits leave both untouched.
        Rules start = Rules.empty().change(ZOMBIE, "ep_bonus", 200D).changeRaceSkills(HUMAN,
                new RaceSkillPolicy(List.of("tensura:great_sage"), List.of(), List.of(), List.of()));
        Rules rules = MobSkillEdits.change(start, 2, 2, ZOMBIE, "learnable", "include", "tensura:magic_sense",
                ANY, ANY, ANY, false);
        rules = MobSkillEdits.change(rules, 2, 3, ZOMBIE, "intrinsic", "exclude", "minecraft:x", ANY, ANY, ANY, true);
        assertEquals(new RaceSkillPolicy(List.of(), List.of("minecraft:x"), List.of("tensura:magic_sense"), List.of()),
                rules.mobSkillPolicy(ZOMBIE));
        rules = MobSkillEdits.change(rules, 2, 4, ZOMBIE, "intrinsic", "restore", "minecraft:x", ANY, ANY, ANY, true);
        rules = MobSkillEdits.reset(rules, 2, 5, ZOMBIE, ANY);
        assertEquals(6, rules.revision());
        assertTrue(rules.mobSkills().isEmpty());
        assertEquals(start.entries(), rules.entries());
        assertEquals(start.raceSkills(), rules.raceSkills());
    }

    @Test
    void rosterEditsRefuseWhatTheOwnerDoesNotSupport() {
        Rules empty = Rules.empty();
        // With the final flag false, an intrinsic exclude is refused.
        assertThrows(IllegalArgumentException.class, () -> RaceSkillEdits.change(empty, 2, 0, HUMAN, "intrinsic",
                "exclude", "tensura:great_sage", ANY, ANY, ANY, false));
        // A false third predicate blocks a learnable include, and a false first predicate blocks
        // an intrinsic include.
        assertThrows(IllegalArgumentException.class, () -> RaceSkillEdits.change(empty, 2, 0, HUMAN, "learnable",
                "include", "tensura:great_sage", ANY, ANY, id -> false, true));
        assertThrows(IllegalArgumentException.class, () -> RaceSkillEdits.change(empty, 2, 0, HUMAN, "intrinsic",
                "include", "tensura:great_sage", id -> false, ANY, ANY, true));
        // Mob edits refuse an entry with a race: prefix and the unknown kind "passive". raceKey
        // refuses an id containing uppercase letters and a space.
        assertThrows(IllegalArgumentException.class, () -> MobSkillEdits.change(empty, 2, 0, "race:minecraft:zombie",
                "intrinsic", "include", "tensura:great_sage", ANY, ANY, ANY, true));
        assertThrows(IllegalArgumentException.class, () -> MobSkillEdits.change(empty, 2, 0, ZOMBIE, "passive",
                "include", "tensura:great_sage", ANY, ANY, ANY, true));
        assertThrows(IllegalArgumentException.class, () -> RaceSkillPolicy.raceKey("race:Not Valid"));
    }

    @Test
    void newWorldIsSeededOnceFromGlobalDefaultsAndExistingWorldIsLeftAlone() throws IOException {
        RuleTemplates templates = new RuleTemplates(dir.resolve("config"));
        // Creates the global store, which then reads as empty rules.
        templates.ensureGlobal();
        assertEquals(Rules.empty(), templates.globalStore().read());
        Rules defaults = new Rules(3, 0L, Map.of(ZOMBIE, Map.of("ep_bonus", 50D)), Map.of());
        templates.globalStore().write(defaults);

        RuleStore world = new RuleStore(dir.resolve("world/serverconfig/tensura_framework_control/rules.json"));
        // The world file is absent, so it is seeded with the global defaults after the validator
        // accepts them.
        templates.seedWorld(world, rules -> {});
        assertEquals(defaults, world.read());

        Rules edited = world.read().change(ZOMBIE, "ep_bonus", 75D);
        world.write(edited);
        templates.globalStore().write(Rules.empty());
        // The world file already exists, so the validator is never called and the edited rules
        // stay in place.
        templates.seedWorld(world, rules -> { throw new AssertionError("an existing world is not seeded"); });
        assertEquals(edited, world.read());

        RuleStore refused = new RuleStore(dir.resolve("other/rules.json"));
        templates.globalStore().write(defaults);
        assertThrows(IllegalArgumentException.class,
                () -> templates.seedWorld(refused, rules -> { throw new IllegalArgumentException("invalid"); }));
        assertFalse(Files.exists(refused.path()));
    }

    @Test
    void incrementsAndEpDeltasFollowTheRules() {
        // These equalities are exact, with no tolerance, so any change in the order of
        // floating-point steps can break them.
        assertEquals(5D, RuleMath.scaledIncrement(1, 3, 2));
        assertEquals(0.30000000000000004D, RuleMath.scaledIncrement(0.1, 0.30000000000000004D, 1));
        // Both examples equal half of (second − first): (200 − 0) / 2 = 100 and (0 − 300) / 2 =
        // −150.
        assertEquals(100D, RuleMath.epDelta(0, 200));
        assertEquals(-150D, RuleMath.epDelta(300, 0));
    }
}
