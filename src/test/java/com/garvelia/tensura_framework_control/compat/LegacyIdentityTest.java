/*
 * Tests the move from the legacy tensura_nexus identity to tensura_framework_control, both for the
 * world's rules file under serverconfig and for per-skill tag keys. Rules are copied only while no
 * current file exists, and the legacy file is left in place. The validator passed to importRules
 * runs before anything is written, and its exception propagates to the caller. importSkillTag
 * moves prefixed keys without replacing values that already exist under the current prefix.
 */
package com.garvelia.tensura_framework_control.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvelia.tensura_framework_control.rule.RuleStore;
import com.garvelia.tensura_framework_control.rule.Rules;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyIdentityTest {
    @TempDir
    Path world;

    @Test
    void legacyRulesAreImportedOnceAndTheOriginalKept() throws IOException {
        Rules legacy = new Rules(3, 7, Map.of("mob:minecraft:zombie", Map.of("ep_bonus", 100D)), Map.of());
        RuleStore old = new RuleStore(world.resolve("serverconfig/tensura_nexus/rules.json"));
        old.write(legacy);
        RuleStore current = new RuleStore(world.resolve("serverconfig/tensura_framework_control/rules.json"));

        // The first import returns true and writes rules equal to the legacy ones.
        assertTrue(LegacyIdentity.importRules(world, current, rules -> {}));
        assertEquals(legacy, current.read());
        assertTrue(Files.exists(old.path()));

        // Now that a current file exists, a second import returns false and does not bring back
        // the legacy rules.
        current.write(Rules.empty());
        assertFalse(LegacyIdentity.importRules(world, current, rules -> {}));
        assertEquals(Rules.empty(), current.read());
    }

    @Test
    void refusedLegacyRulesLeaveNoCurrentFile() throws IOException {
        new RuleStore(world.resolve("serverconfig/tensura_nexus/rules.json")).write(Rules.empty());
        RuleStore current = new RuleStore(world.resolve("serverconfig/tensura_framework_control/rules.json"));
        // The validator's exception reaches the caller, and the current rules file is never
        // created.
        assertThrows(IllegalArgumentException.class, () -> LegacyIdentity.importRules(world, current,
                rules -> { throw new IllegalArgumentException("invalid"); }));
        assertFalse(Files.exists(current.path()));
    }

    @Test
    void skillTagKeysMoveToTheCurrentIdWithoutOverwriting() {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("tensura_nexus_learning_required", 5);
        tag.putDouble("tensura_nexus_learning_excess", 1);
        tag.putDouble("tensura_framework_control_learning_excess", 2);
        // The required key is moved across. The excess key keeps its current value 2, yet the
        // legacy excess key is still removed. With no legacy keys left, a second import returns
        // false.
        assertTrue(LegacyIdentity.importSkillTag(tag));
        assertEquals(5D, tag.getDouble("tensura_framework_control_learning_required"));
        assertEquals(2D, tag.getDouble("tensura_framework_control_learning_excess"));
        assertFalse(tag.contains("tensura_nexus_learning_excess"));
        assertFalse(LegacyIdentity.importSkillTag(tag));

        // A NaN under the legacy EP key reads as 0 while no current key exists. Once the current
        // key holds 40, that value is returned.
        tag.putDouble("tensura_nexus_ep_bonus", Double.NaN);
        assertEquals(0D, LegacyIdentity.readAppliedEP(tag));
        tag.putDouble("tensura_framework_control_ep_bonus", 40);
        assertEquals(40D, LegacyIdentity.readAppliedEP(tag));
    }
}
