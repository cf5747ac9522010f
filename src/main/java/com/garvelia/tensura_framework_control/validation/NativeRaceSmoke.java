/*
 * Runs an opt-in, in-game smoke test of race attribute rules against the real race, evolution and
 * Possession code, using the player plus a zombie spawned beside them as the possession source.
 * Each step changes race rules for attack damage, drives a native action (stat copy, evolution,
 * race reset, NBT save and load) and calls the refresh, then asserts the amount of the same-ID
 * race modifier. Steps depend on order, because each starts from the attribute and rule state the
 * previous one left. Every rule touched is recorded on its first change, and the finally block
 * restores those rules in reverse order and removes the zombie.
 */
package com.garvelia.tensura_framework_control.validation;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.framework.EntityOverrides;
import com.garvelia.tensura_framework_control.framework.FrameworkControlEntityState;
import com.garvelia.tensura_framework_control.framework.RaceOverrideState;
import com.garvelia.tensura_framework_control.mixin.FrameworkControlAttributeAccess;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.ability.skill.intrinsic.PossessionSkill;
import io.github.manasmods.tensura.race.RaceHelper;
import io.github.manasmods.tensura.race.TensuraRace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;

final class NativeRaceSmoke {
    private NativeRaceSmoke() {
    }

    /**
     * Throws IllegalStateException unless the system property is set to true, before any entity is
     * created or rule edited; any failed check throws AssertionError and skips the remaining
     * steps.
     */
    static void run(ServerPlayer player) throws Exception {
        if (!Boolean.getBoolean("tensura_framework_control.link.smoke")) {
            throw new IllegalStateException("Opt-in only");
        }
        Zombie source = EntityType.ZOMBIE.create(player.serverLevel());
        if (source == null) {
            throw new AssertionError("Missing possession source");
        }
        // Maps each touched rule entry to its value before the test; LinkedHashMap keeps
        // first-touch order, which the finally block reverses.
        Map<String, Double> previous = new LinkedHashMap<>();
        // The rule property key is "attribute." followed by the attack damage registry id, and
        // every rule edit here uses it.
        String property = "attribute." + BuiltInRegistries.ATTRIBUTE.getKey(Attributes.ATTACK_DAMAGE.value());
        ManasRace human = RaceAPI.getRaceRegistry().get(ResourceLocation.parse("tensura:human"));
        ManasRace enlightened = RaceAPI.getRaceRegistry().get(ResourceLocation.parse("tensura:enlightened_human"));
        if (human == null || enlightened == null) {
            throw new AssertionError("Missing actual Human evolution");
        }
        try {
            source.setNoAi(true);
            source.setPos(player.position().add(3.0, 0.0, 0.0));
            check(player.serverLevel().addFreshEntity(source), "possession fixture enters native world lifecycle");
            // Puts the test value 100 above the larger of the two races' own attack modifiers so
            // it cannot equal either template; if those were 1.0 and 3.0, highAttack would be
            // 103.0.
            double highAttack = Math.max(human.getAttributeModifiers().get(Attributes.ATTACK_DAMAGE).amount(),
                    enlightened.getAttributeModifiers().get(Attributes.ATTACK_DAMAGE).amount()) + 100.0;
            String entry = "race:" + enlightened.getRegistryName(), humanEntry = "race:" + human.getRegistryName();
            var sourceAccess = (FrameworkControlAttributeAccess) source.getAttribute(Attributes.ATTACK_DAMAGE);
            // The zombie's base is the player's base plus highAttack, and the check below expects
            // the copied same-ID modifier to equal highAttack, which is that difference.
            sourceAccess.frameworkControl$base(highAttack + player.getAttributeBaseValue(Attributes.ATTACK_DAMAGE));
            // Each base write below is followed by this call before the next stat copy.
            sourceAccess.frameworkControl$dirty();
            PossessionSkill.copyStatsAndSkills(source, player, 1_000_000.0, 1_000_000.0);
            // Every check reads the modifier with this id on the attack damage attribute.
            var id = TensuraRace.DEFAULT_RACE_ID;
            check(player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(id).amount() == highAttack,
                    "real Possession copies a higher native same-ID modifier");
            // No rule has been set yet, so the refresh must keep the copied value and leave the
            // override state empty.
            EntityOverrides.refreshRace(player);
            check(player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(id).amount() == highAttack
                    && state(player).isEmpty(), "empty rules preserve native Possession stats without creating a ledger");
            check(RaceHelper.evolveRace(player, enlightened, false, true), "real native race evolution executes");
            EntityOverrides.refreshRace(player);
            check(player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(id).amount() == highAttack
                    && state(player).isEmpty(), "empty rules preserve the higher modifier retained by native evolution");
            // Resets to Human and copies again so the next evolution again starts from highAttack.
            check(RaceAPI.getRaceFrom(player).setRace(human, false), "native Human assignment prepares covered evolution");
            PossessionSkill.copyStatsAndSkills(source, player, 1_000_000.0, 1_000_000.0);
            // The Human rule is active before evolving, but the check after it expects highAttack,
            // not highAttack + 500, and an empty state once the race has changed.
            change(previous, humanEntry, property, highAttack + 500.0);
            EntityOverrides.refreshRace(player);
            check(RaceHelper.evolveRace(player, enlightened, false, true), "native evolution executes with old race override active");
            check(player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(id).amount() == highAttack
                    && state(player).isEmpty(), "native evolution preserves genuine old stats without carrying old race override to new race");

            // Clears the Human rule first so it does not affect the copy that follows.
            change(previous, humanEntry, property, null);
            check(RaceAPI.getRaceFrom(player).setRace(human, false), "native Human assignment prepares two covered races");
            PossessionSkill.copyStatsAndSkills(source, player, 1_000_000.0, 1_000_000.0);
            change(previous, humanEntry, property, highAttack + 500.0);
            EntityOverrides.refreshRace(player);
            // The Enlightened rule is set after the refresh and before the evolution, so the
            // expected highAttack + 600 comes from the evolution path.
            change(previous, entry, property, highAttack + 600.0);
            check(RaceHelper.evolveRace(player, enlightened, false, true), "native evolution executes with both race rules active");
            check(player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(id).amount() == highAttack + 600.0,
                    "native evolution applies only the new race override after all native stat preservation");
            // With the Enlightened rule cleared, the expected value is the copied highAttack, not
            // the + 500 or + 600 configured earlier.
            change(previous, entry, property, null);
            EntityOverrides.refreshRace(player);
            check(player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(id).amount() == highAttack
                    && state(player).isEmpty(), "new race withdrawal restores native evolved stats instead of old configured stats");

            change(previous, humanEntry, property, null);
            change(previous, entry, property, highAttack + 1);
            EntityOverrides.refreshRace(player);
            check(player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(id).amount() == highAttack + 1, "explicit override controls the chosen native dynamic attribute");
            // A save and load sits between setting the rule and clearing it, so the value restored
            // afterwards must come from the loaded data.
            CompoundTag saved = player.saveWithoutId(new CompoundTag());
            player.load(saved);
            change(previous, entry, property, null);
            EntityOverrides.refreshRace(player);
            check(player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(id).amount() == highAttack
                    && state(player).isEmpty(), "NBT-loaded race override withdrawal restores actual higher native baseline");

            // Rule at highAttack + 2 while the zombie's value rises to highAttack + 10: the
            // refresh after the copy must keep + 2, and clearing the rule must then give + 10.
            change(previous, entry, property, highAttack + 2);
            EntityOverrides.refreshRace(player);
            sourceAccess.frameworkControl$base(highAttack + 10 + player.getAttributeBaseValue(Attributes.ATTACK_DAMAGE));
            sourceAccess.frameworkControl$dirty();
            PossessionSkill.copyStatsAndSkills(source, player, 1_000_000.0, 1_000_000.0);
            EntityOverrides.refreshRace(player);
            check(player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(id).amount() == highAttack + 2,
                    "active override reapplies after a legitimate native update");
            change(previous, entry, property, null);
            EntityOverrides.refreshRace(player);
            check(player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(id).amount() == highAttack + 10,
                    "withdrawal restores newly copied native value instead of an old template");

            // The copied value highAttack + 20 equals the active rule, and the save happens right
            // after that copy; clearing after load must still give highAttack + 20.
            change(previous, entry, property, highAttack + 20);
            EntityOverrides.refreshRace(player);
            sourceAccess.frameworkControl$base(highAttack + 20 + player.getAttributeBaseValue(Attributes.ATTACK_DAMAGE));
            sourceAccess.frameworkControl$dirty();
            PossessionSkill.copyStatsAndSkills(source, player, 1_000_000.0, 1_000_000.0);
            saved = player.saveWithoutId(new CompoundTag());
            player.load(saved);
            change(previous, entry, property, null);
            EntityOverrides.refreshRace(player);
            check(player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(id).amount() == highAttack + 20,
                    "same-value native write immediately before save survives NBT and withdrawal");

            var attribute = player.getAttribute(Attributes.ATTACK_DAMAGE);
            // Removes the modifier entirely, so clearing the rule afterwards must leave no
            // modifier rather than the rule's 20.0.
            attribute.removeModifier(id);
            change(previous, entry, property, 20.0);
            EntityOverrides.refreshRace(player);
            change(previous, entry, property, null);
            EntityOverrides.refreshRace(player);
            check(attribute.getModifier(id) == null, "withdrawal restores a genuinely absent native modifier");

            // A transient modifier of 30 under a rule of 40; after save, load and withdrawal, the
            // check expects 30 again and no entry with this id in the attribute's saved modifier
            // list.
            attribute.addTransientModifier(new AttributeModifier(id, 30, AttributeModifier.Operation.ADD_VALUE));
            change(previous, entry, property, 40.0);
            EntityOverrides.refreshRace(player);
            saved = player.saveWithoutId(new CompoundTag());
            player.load(saved);
            change(previous, entry, property, null);
            EntityOverrides.refreshRace(player);
            // Reads the attribute again after load instead of reusing the earlier reference.
            attribute = player.getAttribute(Attributes.ATTACK_DAMAGE);
            check(attribute.getModifier(id).amount() == 30.0
                            && attribute.save().getList("modifiers", Tag.TAG_COMPOUND).stream().noneMatch(value ->
                            ((CompoundTag) value).getString("id").equals(id.toString())),
                    "saved ledger restores native transient permanence after withdrawal");

            // The Enlightened rule is active when the player is reset to Human, and the result
            // must equal a fresh Human template with an empty state.
            change(previous, entry, property, 50.0);
            EntityOverrides.refreshRace(player);
            check(RaceAPI.getRaceFrom(player).setRace(human, false), "native race reset assigns fresh native modifiers");
            EntityOverrides.refreshRace(player);
            check(state(player).isEmpty() && player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(id)
                            .equals(human.getAttributeModifiers().get(Attributes.ATTACK_DAMAGE).create()),
                    "new race cannot inherit old override baseline");

            change(previous, entry, property, null);
            // The Human race's own attack amount, the base for the remaining expectations.
            double birth = human.getAttributeModifiers().get(Attributes.ATTACK_DAMAGE).amount();
            change(previous, humanEntry, property, birth + 6);
            EntityOverrides.refreshRace(player);
            // Resets to the same race while a rule of birth + 6 is active; the rule must hold
            // after the reset.
            check(RaceAPI.getRaceFrom(player).setRace(human, false), "native same-race reset executes under an active rule");
            check(player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(id).amount() == birth + 6,
                    "same-race reset reapplies its rule only after native initialization");
            change(previous, humanEntry, property, null);
            EntityOverrides.refreshRace(player);
            check(player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(id).amount() == birth
                    && state(player).isEmpty(), "same-race reset withdrawal restores the fresh native template");

            // The rule is set before the zombie has been given any race, so the next check tests
            // whether its first assignment already applies birth + 5.
            change(previous, humanEntry, property, birth + 5);
            check(RaceAPI.getRaceFrom(source).setRace(human, false), "native new race assignment initializes birth fixture");
            check(source.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(id).amount() == birth + 5,
                    "pre-existing race override applies before new owner's first tick");
            change(previous, humanEntry, property, null);
            EntityOverrides.refreshRace(source);
            check(source.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(id).amount() == birth,
                    "new owner's withdrawal restores untouched native birth template");
            // Logged only after every check above has passed.
            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_NATIVE_RACE_BASELINE_PASS possession evolution covered_evolution dynamic same_value_save absent transient nbt reset birth");
        } finally {
            // Put every touched rule back to its original value, newest first, then drop the fixture.
            List<String> keys = new ArrayList<>(previous.keySet());
            Collections.reverse(keys);
            // The inner finally discards the zombie even if restoring a rule throws.
            try {
                for (String entry : keys) {
                    edit(entry, property, previous.get(entry));
                }
            } finally {
                source.discard();
            }
        }
    }

    /**
     * An empty result is taken in the checks to mean that no override is recorded for the player.
     */
    private static RaceOverrideState state(ServerPlayer player) {
        return ((FrameworkControlEntityState) player).frameworkControl$raceOverrides();
    }

    // Remembers the rule's original value the first time an entry is changed.
    private static void change(Map<String, Double> previous, String entry, String property, Double value) throws Exception {
        // Uses containsKey because an original value can be null; only the first change stores it,
        // so later changes keep the original.
        if (!previous.containsKey(entry)) {
            previous.put(entry, FrameworkControl.rules().get(entry, property));
        }
        edit(entry, property, value);
    }

    private static void edit(String entry, String property, Double value) throws Exception {
        // Skips the edit when the value already matches, comparing nulls through Objects.equals,
        // and reads the current revision again on each call.
        if (!Objects.equals(FrameworkControl.rules().get(entry, property), value)) {
            FrameworkControl.edit(2, FrameworkControl.rules().revision(), entry, property, value, "native-race-baseline-smoke");
        }
    }

    /**
     * Logs each passing label, so the log shows how far a run got before a failure.
     */
    private static void check(boolean condition, String label) {
        if (!condition) {
            throw new AssertionError(label);
        }
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CHECK_PASS {}", label);
    }
}
