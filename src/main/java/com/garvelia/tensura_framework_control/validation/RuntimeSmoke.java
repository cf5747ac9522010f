/*
 * Runs an end-to-end self-test of the framework-control rules inside a live server. It refuses to
 * start unless the world folder name begins with framework-control- and the rules are empty. It
 * then checks the catalog against the skill registry, failed rule saves, native Tensura mobs, the
 * other smoke suites, race evolution, rejected edits, mastery, learning, race attributes and mob
 * EP bonuses, in that order. Every rule edit goes through change at the current revision, and
 * every assertion goes through check, which throws or logs a pass line. A compressed NBT fixture
 * under the world's serverconfig folder lets a later run in another process check that saved
 * ledgers survive a restart.
 */
package com.garvelia.tensura_framework_control.validation;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.Catalog;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.framework.EntityOverrides;
import com.garvelia.tensura_framework_control.framework.FrameworkControlEntityState;
import com.garvelia.tensura_framework_control.framework.FrameworkHooks;
import com.garvelia.tensura_framework_control.framework.LearningProgress;
import com.garvelia.tensura_framework_control.framework.ProgressHooks;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.race.RaceHelper;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Runs inside a disposable framework-control world and restores every edited setting when it finishes.
 */
public final class RuntimeSmoke {
	/**
	 * Counts reward calls per skill instance, keyed by object identity rather than equals, so two
	 * instances with the same state are tallied apart; run reads it to prove that a mastery reward
	 * fires once and clears it when it ends.
	 */
	private static final Map<ManasSkillInstance, Integer> REWARDS = new IdentityHashMap<>();

	private RuntimeSmoke() {
	}

	/**
	 * Adds one to the tally for this exact instance, starting from 1 when the instance has not
	 * been seen before.
	 */
	public static void rewardObserved(ManasSkillInstance skill) {
		REWARDS.merge(skill, 1, Integer::sum);
	}

	/**
	 * Throws AssertionError at the first failed check; the finally block at the end removes every
	 * rule field still set and discards the test zombie, even on failure.
	 */
	public static void run(MinecraftServer server) throws Exception {
		Path worldName = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().getFileName();
		// Uses only the last path element of the normalized world root, so a parent folder with
		// the prefix does not count.
		if (!worldName.toString().startsWith("framework-control-"))
			throw new IllegalStateException("Smoke requires a disposable framework-control-* world");
		if (!FrameworkControl.rules().entries().isEmpty() || !FrameworkControl.rules().raceSkills().isEmpty() || !FrameworkControl.rules().mobSkills().isEmpty())
			throw new IllegalStateException("Smoke requires an empty disposable rules file");
		long skills = 0;
		// Counts registry entries by iterating, so the catalog can be compared against the full
		// skill registry.
		for (ManasSkill ignored : SkillAPI.getSkillRegistry()) skills++;
		List<CatalogEntry> catalog = Catalog.build(server);
		// Passes only if the catalog has exactly one skill entry per registered skill, no more and
		// no fewer.
		check(catalog.stream().filter(entry -> entry.kind().equals("skill")).count() == skills, "complete registry catalog");
		UiAccessCommandSmoke.run(server);
		// Runs before any rule is edited, because its equality checks compare against the rules
		// active at that moment.
		persistenceFailures(server);
		int mobs = 0;
		for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
			// Skips non-Tensura types and types with no default attribute supplier, so only types
			// that can build living mobs are created.
			if (!BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace().equals("tensura") || !DefaultAttributes.hasSupplier(type)) continue;
			var entity = type.create(server.overworld());
			if (!(entity instanceof Mob mob)) throw new AssertionError("Tensura mob creation failed: " + type);
			try {
				// The result is ignored; the call only has to complete without throwing on a
				// freshly built mob.
				mob.getNavigation().isStableDestination(server.overworld().getSharedSpawnPos());
				mobs++;
			} finally {
				// Discards each test mob even when the navigation call throws, so no test entity
				// is left behind.
				mob.discard();
			}
		}
		check(mobs > 0, "native Tensura mob constructors and navigation: " + mobs);
		NativeSkillSmoke.run(server);
		NativeEnergySmoke.run(server);
		RaceSkillSmoke.run(server);
		MobSkillSmoke.run(server);
		nativeRaceEvolution(server);
		try {
			// Uses 0 as the first argument, unlike the 2 that change passes, and expects
			// IllegalArgumentException with the rules left empty.
			FrameworkControl.edit(0, FrameworkControl.rules().revision(), "mob:minecraft:zombie", "ep_bonus", 200.0, "forged");
			throw new AssertionError("forged edit accepted");
		} catch (IllegalArgumentException expected) {
			check(FrameworkControl.rules().entries().isEmpty(), "forged request unchanged");
		}
		try {
			// NaN must be refused as a value even with a current revision.
			FrameworkControl.edit(2, FrameworkControl.rules().revision(), "mob:minecraft:zombie", "ep_bonus", Double.NaN, "smoke");
			throw new AssertionError("NaN accepted");
		} catch (IllegalArgumentException expected) {
			check(FrameworkControl.rules().entries().isEmpty(), "invalid value unchanged");
		}
		try {
			// Submits one below the current revision, so the edit must be refused as stale.
			FrameworkControl.edit(2, FrameworkControl.rules().revision() - 1, "mob:minecraft:zombie", "ep_bonus", 200.0, "stale");
			throw new AssertionError("stale edit accepted");
		} catch (IllegalArgumentException expected) {
			check(FrameworkControl.rules().entries().isEmpty(), "stale revision unchanged");
		}
		ManasSkill skill = null;
		for (ManasSkill candidate : SkillAPI.getSkillRegistry()) {
			String id = "skill:" + candidate.getRegistryName();
			// Picks the first Tensura skill that does not override addMasteryPoint and whose
			// catalog entry has an editable mastery_required field, so the checks exercise
			// TensuraSkill's own mastery path.
			if (candidate instanceof TensuraSkill && candidate.getClass().getMethod("addMasteryPoint", ManasSkillInstance.class, LivingEntity.class, double.class)
					.getDeclaringClass() == TensuraSkill.class
					&& catalog.stream().anyMatch(entry -> entry.key().equals(id) && entry.fields().stream().anyMatch(field -> field.key().equals("mastery_required") && field.editable()))) {
				skill = candidate;
				break;
			}
		}
		if (skill == null) throw new IllegalStateException("No common Tensura skill available for smoke");
		String key = "skill:" + skill.getRegistryName();
		ManasSkillInstance instance = skill.createDefaultInstance();
		Zombie actor = EntityType.ZOMBIE.create(server.overworld());
		if (actor == null) throw new IllegalStateException("Zombie creation failed");
		try {
			// With a threshold of 10 and a multiplier of 2, mastery 1 plus 2 points becomes 1 +
			// 2×2 = 5; adding 5 more gives 15, which is capped at 10 and grants one reward.
			change(key, "mastery_required", 10.0);
			change(key, "mastery_multiplier", 2.0);
			check(instance.getMaxMastery() == 10 && skill.getMaxMastery() == 10, "live mastery threshold and cache");
			instance.setMastery(1);
			skill.addMasteryPoint(instance, actor, 2);
			check(instance.getMastery() == 5.0, "mastery scales new delta");
			skill.addMasteryPoint(instance, actor, 5);
			check(instance.getMastery() == 10.0 && REWARDS.getOrDefault(instance, 0) == 1, "native mastery reward once");
			// Raising the threshold to 20 lets 5 more points (scaled to 10) reach 20, but the
			// tally must stay 1, so a reward is never granted twice.
			change(key, "mastery_required", 20.0);
			skill.addMasteryPoint(instance, actor, 5);
			check(instance.getMastery() == 20.0 && REWARDS.getOrDefault(instance, 0) == 1, "raised threshold cannot repeat reward");
			change(key, "mastery_required", null);
			// After the override is removed, adding the native mastery amount makes the instance
			// mastered under native rules, and the tally must still be 1.
			skill.addMasteryPoint(instance, actor, FrameworkHooks.nativeMastery(skill));
			check(instance.isMastered(actor) && REWARDS.getOrDefault(instance, 0) == 1, "removing mastery override cannot repeat native reward");
			change(key, "mastery_required", 20.0);
			instance.setMastery(20.0);
			// Reloads the rules, then round-trips the instance through serialize and deserialize
			// to prove the reward ledger and mastery both come back.
			FrameworkControl.reload();
			ManasSkillInstance loaded = skill.createDefaultInstance();
			loaded.deserialize(instance.serialize(new CompoundTag()));
			check(loaded.getMastery() == 20.0 && !ProgressHooks.rewardAllowed(loaded), "mastery ledger and progress survive save reload");
			var skillV2 = instance.serialize(new CompoundTag());
			// Moves the mastery_rewarded and reward_tracking keys in the skill's tag to the
			// tensura_nexus_ prefix, so deserializing must still find the ledger.
			prototypeKeys(skillV2.getCompound("tag"), "mastery_rewarded", "reward_tracking");
			ManasSkillInstance masteryFromV2 = skill.createDefaultInstance();
			masteryFromV2.deserialize(skillV2);
			// Adding 100 points stops at the threshold of 20, and a reward on this new instance
			// would show up as a nonzero tally.
			skill.addMasteryPoint(masteryFromV2, actor, 100.0);
			check(masteryFromV2.getMastery() == 20.0 && !ProgressHooks.rewardAllowed(masteryFromV2)
					&& REWARDS.getOrDefault(masteryFromV2, 0) == 0, "renamed prototype mastery ledger prevents duplicate reward");
			ManasSkillInstance learningV2 = skill.createDefaultInstance();
			// Builds learning state directly under the tensura_nexus_ keys: 5 points earned on a
			// goal of 30 (mastery -15), plus 5 excess.
			learningV2.setMastery(-15.0);
			learningV2.getOrCreateTag().putBoolean("tensura_nexus_reward_tracking", true);
			learningV2.getOrCreateTag().putDouble("tensura_nexus_learning_required", 30.0);
			learningV2.getOrCreateTag().putDouble("tensura_nexus_learning_excess", 5.0);
			ManasSkillInstance learningMigrated = skill.createDefaultInstance();
			learningMigrated.deserialize(learningV2.serialize(new CompoundTag()));
			// The migrated state must keep mastery and excess and carry the goal under the
			// tensura_framework_control_ key.
			check(learningMigrated.getMastery() == -15.0 && LearningProgress.excess(learningMigrated) == 5.0
					&& learningMigrated.getOrCreateTag().getDouble("tensura_framework_control_learning_required") == 30.0,
					"renamed prototype learning state preserves earned progress");
			TensuraSkill tensura = (TensuraSkill) skill;
			// With a learning multiplier of 2, learning 2.0 in mode 0 must store 2×2 = 4.0 under
			// that mode's tag key.
			change(key, "learning_multiplier", 2.0);
			ManasSkillInstance mode = skill.createDefaultInstance();
			tensura.learnMode(mode, actor, 0, 2.0, false);
			check(mode.getOrCreateTag().getDouble(tensura.getModeId(mode, 0)) == 4.0, "mode learning scales real prior tag");
			// Tests only the first mysticism-namespace skill whose catalog entry has both mastery
			// fields editable; if there is none the block does nothing, and orElseThrow fails if
			// such a skill has no catalog entry.
			for (ManasSkill addon : SkillAPI.getSkillRegistry()) {
				if (!addon.getRegistryName().getNamespace().equals("mysticism")) continue;
				String addonKey = "skill:" + addon.getRegistryName();
				var addonEntry = catalog.stream().filter(entry -> entry.key().equals(addonKey)).findFirst().orElseThrow();
				if (addonEntry.fields().stream().filter(field -> field.editable() && (field.key().equals("mastery_required") || field.key().equals("mastery_multiplier"))).count() != 2) continue;
				// Threshold 10 and multiplier 3 turn mastery 1 plus 2 points into 1 + 2×3 = 7;
				// both overrides are removed again before the loop ends.
				change(addonKey, "mastery_required", 10.0);
				change(addonKey, "mastery_multiplier", 3.0);
				ManasSkillInstance addonInstance = addon.createDefaultInstance();
				addonInstance.setMastery(1);
				addon.addMasteryPoint(addonInstance, actor, 2);
				check(addonInstance.getMastery() == 7.0, "optional addon framework mastery " + addonKey);
				change(addonKey, "mastery_multiplier", null);
				change(addonKey, "mastery_required", null);
				break;
			}
			// Skipped when the chosen skill has no editable learning_required field.
			if (catalog.stream().anyMatch(entry -> entry.key().equals(key) && entry.fields().stream().anyMatch(field -> field.key().equals("learning_required") && field.editable()))) {
				change(key, "learning_required", 20.0);
				// A new learning instance starts at the negative goal, so a goal of 20 gives
				// mastery -20.
				TensuraSkillInstance learning = tensura.createLearningInstance(actor);
				check(learning.getMastery() == -20.0 && tensura.getLearningPointRequirement(learning, actor, 0) == 20.0,
						"native learning starts at requested goal");
				learning.setMastery(-15.0);
				// The goal moves from 20 to 30 while 5 points are earned (mastery -15); reload
				// alone must leave the stored mastery as it is.
				change(key, "learning_required", 30.0);
				FrameworkControl.reload();
				check(learning.getMastery() == -15.0, "reload does not rewrite existing learning");
				// prepare rebases to the new goal while keeping earned points: -(30 - 5) = -25.
				LearningProgress.prepare(learning);
				check(learning.getMastery() == -25.0, "learning rebase preserves earned points");
				change(key, "learning_required", null);
				LearningProgress.prepare(learning);
				// Removing the goal brings back the native requirement from the base config, still
				// minus the 5 earned points.
				check(learning.getMastery() == 5 - TensuraSkill.BASE_CONFIG.Learning.learningPointRequirement,
						"learning reset restores native goal with earned points");
			}
			for (var candidate : RaceAPI.getRaceRegistry()) {
				if (!candidate.getRegistryName().getNamespace().equals("tensura") || !(candidate instanceof DefaultRace race)) continue;
				// Picks the first Tensura DefaultRace with a modifier on an attribute the zombie
				// has and that the zombie can take on.
				var attribute = race.getAttributeModifiers().entrySet().stream().filter(entry -> actor.getAttribute(entry.getKey()) != null).findFirst();
				if (attribute.isEmpty() || !RaceAPI.getRaceFrom(actor).setRace(race, false)) continue;
				var edit = attribute.get();
				double baseAmount = edit.getValue().amount();
				var previousAura = race.getBaseAuraRange();
				double baseEP = actor.getAttribute(TensuraAttributes.MAX_AURA).getBaseValue();
				String raceKey = "race:" + race.getRegistryName();
				// Field names for attribute overrides are "attribute." followed by the attribute's
				// registry key.
				String field = "attribute." + BuiltInRegistries.ATTRIBUTE.getKey(edit.getKey().value());
				change(raceKey, field, baseAmount + 1.0);
				EntityOverrides.tick(actor);
				// Only the chosen attribute's modifier must change, to base + 1, after the
				// override tick.
				check(actor.getAttribute(edit.getKey()).getModifier(edit.getValue().id()).amount() == baseAmount + 1.0, "race attribute refresh applies only the configured field");
				// The override must be written as a saved modifier, not only held in memory.
				check(actor.getAttribute(edit.getKey()).save().getList("modifiers", Tag.TAG_COMPOUND).stream()
						.anyMatch(tag -> ((CompoundTag) tag).getString("id").equals(edit.getValue().id().toString())), "race override remains a saved permanent modifier");
				// Saves the attribute, loads it into a fresh zombie, and checks the loader keeps
				// the overridden amount.
				var snapshot = actor.getAttribute(edit.getKey()).save();
				var loadedOwner = EntityType.ZOMBIE.create(server.overworld());
				loadedOwner.getAttribute(edit.getKey()).load(snapshot);
				check(loadedOwner.getAttribute(edit.getKey()).getModifier(edit.getValue().id()).amount() == baseAmount + 1.0,
						"native attribute loader restores the permanent race override");
				loadedOwner.discard();
				// Raises the race's maximum aura range by 10 and checks that the zombie's stored
				// MAX_AURA base is not rolled again.
				change(raceKey, "aura_max", previousAura.getSecond() + 10.0);
				EntityOverrides.tick(actor);
				check(race.getBaseAuraRange().getSecond() == previousAura.getSecond() + 10.0
						&& actor.getAttribute(TensuraAttributes.MAX_AURA).getBaseValue() == baseEP, "race range updates without energy reroll");
				// Removing both fields and ticking must bring the modifier back to its base
				// amount.
				change(raceKey, field, null);
				change(raceKey, "aura_max", null);
				EntityOverrides.tick(actor);
				check(actor.getAttribute(edit.getKey()).getModifier(edit.getValue().id()).amount() == baseAmount, "race reset restores original attribute");
				break;
			}
			var aura = actor.getAttribute(TensuraAttributes.MAX_AURA);
			var magicule = actor.getAttribute(TensuraAttributes.MAX_MAGICULE);
			check(aura != null && magicule != null, "mob existence attributes attached");
			// Baselines taken before the bonus, so each later check compares against them.
			double a = aura.getBaseValue();
			double m = magicule.getBaseValue();
			change("mob:minecraft:zombie", "ep_bonus", 200.0);
			EntityOverrides.applyMobEP(actor);
			// An EP bonus of 200 is split evenly: +100 to aura and +100 to magicule.
			check(aura.getBaseValue() == a + 100.0 && magicule.getBaseValue() == m + 100.0, "EP splits in half");
			// Applying again, reloading and applying once more must leave aura at +100, because
			// the applied amount is tracked, not added each time.
			EntityOverrides.applyMobEP(actor);
			FrameworkControl.reload();
			EntityOverrides.applyMobEP(actor);
			check(aura.getBaseValue() == a + 100.0, "EP reload idempotence");
			CompoundTag entityTag = new CompoundTag();
			actor.saveWithoutId(entityTag);
			var restored = EntityType.ZOMBIE.create(server.overworld());
			restored.load(entityTag);
			EntityOverrides.applyMobEP(restored);
			// The applied-EP ledger of 200 must come back with the saved entity, so applying again
			// after load adds nothing.
			check(((FrameworkControlEntityState) restored).frameworkControl$getAppliedEP() == 200.0
					&& restored.getAttribute(TensuraAttributes.MAX_AURA).getBaseValue() == a + 100.0, "EP entity save-load ledger");
			var entityV2 = entityTag.copy();
			// Moves the ep_bonus key to the tensura_nexus_ prefix; loading must still read the
			// ledger and not add the bonus twice.
			prototypeKeys(entityV2, "ep_bonus");
			var entityV3 = EntityType.ZOMBIE.create(server.overworld());
			entityV3.load(entityV2);
			EntityOverrides.applyMobEP(entityV3);
			check(((FrameworkControlEntityState) entityV3).frameworkControl$getAppliedEP() == 200.0
					&& entityV3.getAttribute(TensuraAttributes.MAX_AURA).getBaseValue() == a + 100.0
					&& entityV3.getAttribute(TensuraAttributes.MAX_MAGICULE).getBaseValue() == m + 100.0,
					"renamed prototype EP ledger prevents duplicate bonus");
			entityV3.discard();
			var restartFixture = server.getWorldPath(LevelResource.ROOT).resolve("serverconfig/tensura_framework_control/smoke-fixture.nbt");
			// Reads the fixture from the tensura_framework_control folder if it exists, otherwise
			// from the tensura_nexus folder.
			var priorFixture = Files.exists(restartFixture) ? restartFixture : server.getWorldPath(LevelResource.ROOT).resolve("serverconfig").resolve("tensura_nexus").resolve("smoke-fixture.nbt");
			if (Files.exists(priorFixture)) {
				var previous = NbtIo.readCompressed(priorFixture, NbtAccounter.unlimitedHeap());
				// Only a fixture written by a different process is checked, so a fixture from this
				// same run is ignored.
				if (previous.getLong("process") != ProcessHandle.current().pid()) {
					var restartedActor = EntityType.ZOMBIE.create(server.overworld());
					restartedActor.load(previous.getCompound("entity"));
					EntityOverrides.applyMobEP(restartedActor);
					check(restartedActor.getAttribute(TensuraAttributes.MAX_AURA).getBaseValue() == previous.getDouble("aura")
							&& restartedActor.getAttribute(TensuraAttributes.MAX_MAGICULE).getBaseValue() == previous.getDouble("magicule"), "EP ledger survives real JVM restart");
					ManasSkill previousSkill = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(previous.getString("skill_id")));
					String previousKey = "skill:" + previousSkill.getRegistryName();
					// Threshold 30 on the saved instance: 100 added points stop at 30, and this
					// new instance must not be rewarded.
					change(previousKey, "mastery_required", 30.0);
					ManasSkillInstance masteryMigrated = previousSkill.createDefaultInstance();
					masteryMigrated.deserialize(previous.getCompound("skill"));
					previousSkill.addMasteryPoint(masteryMigrated, restartedActor, 100.0);
					check(masteryMigrated.getMastery() == 30.0 && REWARDS.getOrDefault(masteryMigrated, 0) == 0,
							"mastery reward ledger survives real JVM restart");
					change(previousKey, "mastery_required", null);
					restartedActor.discard();
				}
			}
			// Written after the restart checks, so the next run in a new process reads the state
			// saved here.
			var fixture = new CompoundTag();
			fixture.putLong("process", ProcessHandle.current().pid());
			fixture.putString("saved_at", Instant.now().toString());
			fixture.put("entity", entityTag);
			fixture.putDouble("aura", a + 100.0);
			fixture.putDouble("magicule", m + 100.0);
			fixture.putString("skill_id", skill.getRegistryName().toString());
			fixture.put("skill", instance.serialize(new CompoundTag()));
			NbtIo.writeCompressed(fixture, restartFixture);
			// Raising the bonus from 200 to 300 applies only the difference, 50 per half, giving
			// +150 each.
			change("mob:minecraft:zombie", "ep_bonus", 300.0);
			EntityOverrides.applyMobEP(actor);
			check(aura.getBaseValue() == a + 150.0 && magicule.getBaseValue() == m + 150.0, "EP changes by difference");
			// Removing the bonus must return both attributes to their exact baselines.
			change("mob:minecraft:zombie", "ep_bonus", null);
			EntityOverrides.applyMobEP(actor);
			check(aura.getBaseValue() == a && magicule.getBaseValue() == m, "EP removal restores baseline");
			FrameworkControl.LOG.info("FRAMEWORK_CONTROL_SMOKE_PASS skill={} skills={} catalog={}", key, skills, catalog.size());
		} finally {
			// Copies are iterated so each removal works from a fixed list of keys and fields, in
			// sorted key order.
			for (var forgotten : new TreeMap<>(FrameworkControl.rules().entries()).entrySet())
				for (String field : new ArrayList<>(forgotten.getValue().keySet())) change(forgotten.getKey(), field, null);
			actor.discard();
			REWARDS.clear();
		}
	}

	/**
	 * Checks that native Human-to-Enlightened-Human evolution takes its baseline from native data
	 * rather than from a configured override, and that an override on the new race applies after
	 * evolving. It captures the existing attack-damage rules of both races, which may be null, and
	 * restores them at the end.
	 */
	private static void nativeRaceEvolution(MinecraftServer server) throws Exception {
		var actor = EntityType.ZOMBIE.create(server.overworld());
		if (actor == null) throw new AssertionError("Missing production evolution fixture");
		ManasRace currentRace = RaceAPI.getRaceRegistry().get(ResourceLocation.parse("tensura:human"));
		ManasRace nextRace = RaceAPI.getRaceRegistry().get(ResourceLocation.parse("tensura:enlightened_human"));
		if (currentRace == null || nextRace == null) {
			actor.discard();
			throw new AssertionError("Missing production Human evolution");
		}
		String currentKey = "race:" + currentRace.getRegistryName();
		String nextKey = "race:" + nextRace.getRegistryName();
		String field = "attribute." + BuiltInRegistries.ATTRIBUTE.getKey(Attributes.ATTACK_DAMAGE.value());
		Double originalCurrent = FrameworkControl.rules().get(currentKey, field);
		Double originalNext = FrameworkControl.rules().get(nextKey, field);
		try {
			// The zombie is kept still and unharmed at the spawn point so adding it to the world
			// runs the real entity lifecycle.
			actor.setNoAi(true);
			actor.setInvulnerable(true);
			BlockPos spawn = server.overworld().getSharedSpawnPos();
			actor.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
			check(server.overworld().addFreshEntity(actor),
					"production evolution fixture enters native entity lifecycle");
			// Clears both overrides first so the first evolution shows the native evolved
			// modifier.
			change(currentKey, field, null);
			change(nextKey, field, null);
			check(RaceAPI.getRaceFrom(actor).setRace(currentRace, false),
					"production native Human assignment executes");
			check(RaceHelper.evolveRace(actor, nextRace, false, true),
					"production native baseline evolution executes");
			var attribute = actor.getAttribute(Attributes.ATTACK_DAMAGE);
			// The modifier is looked up with the id from the Human race's attack-damage modifier,
			// and the same id is used for every later check.
			ResourceLocation id = currentRace.getAttributeModifiers().get(Attributes.ATTACK_DAMAGE).id();
			AttributeModifier nativeEvolved = attribute.getModifier(id);
			if (nativeEvolved == null) throw new AssertionError("Missing production native evolved attack modifier");
			check(RaceAPI.getRaceFrom(actor).setRace(currentRace, false),
					"production covered evolution resets to Human");
			// Sets a Human override of native + 500 and refreshes, so the evolution below starts
			// from an overridden modifier.
			change(currentKey, field, nativeEvolved.amount() + 500.0);
			EntityOverrides.refreshRace(actor);
			check(attribute.getModifier(id).amount() == nativeEvolved.amount() + 500.0,
					"production old race override is active before native evolution");
			check(RaceHelper.evolveRace(actor, nextRace, false, true),
					"production covered native evolution executes");
			// After evolving, the modifier must equal the native one and no race overrides may
			// remain on the entity.
			check(attribute.getModifier(id).equals(nativeEvolved)
					&& ((FrameworkControlEntityState) actor).frameworkControl$raceOverrides().isEmpty(),
					"production native evolution cannot preserve an old configured override as new native baseline");
			check(RaceAPI.getRaceFrom(actor).setRace(currentRace, false),
					"production dual covered evolution resets to Human");
			// With an override of native + 600 on the new race, evolution must apply it directly.
			change(nextKey, field, nativeEvolved.amount() + 600.0);
			check(RaceHelper.evolveRace(actor, nextRace, false, true),
					"production dual covered native evolution executes");
			check(attribute.getModifier(id).amount() == nativeEvolved.amount() + 600.0,
					"production new race rule applies after complete native evolution");
			change(nextKey, field, null);
			// Removing the new race's rule and refreshing must bring back the exact native evolved
			// modifier.
			EntityOverrides.refreshRace(actor);
			check(attribute.getModifier(id).equals(nativeEvolved)
					&& ((FrameworkControlEntityState) actor).frameworkControl$raceOverrides().isEmpty(),
					"production new race withdrawal restores actual evolved native modifier");
			FrameworkControl.LOG.info("FRAMEWORK_CONTROL_NATIVE_EVOLUTION_PRODUCTION_PASS baseline old_override new_override withdrawal");
		} finally {
			// Nested finally blocks make sure each restore runs and the zombie is discarded even
			// if an earlier restore throws.
			try {
				change(nextKey, field, originalNext);
			} finally {
				try {
					change(currentKey, field, originalCurrent);
				} finally {
					actor.discard();
				}
			}
		}
	}

	/**
	 * Checks that a failed save and an invalid reload both leave the active rules unchanged. The
	 * valid rules file is moved to a backup and returned afterwards, and its bytes are written
	 * back at the end.
	 */
	private static void persistenceFailures(MinecraftServer server) throws Exception {
		Path rules = server.getWorldPath(LevelResource.ROOT).resolve("serverconfig/tensura_framework_control/rules.json");
		byte[] valid = Files.readAllBytes(rules);
		var active = FrameworkControl.rules();
		Path movedValid = rules.resolveSibling("smoke-valid-rules.backup");
		// Refuses to start if a backup is left behind, so the valid rules it may hold are never
		// overwritten or lost.
		if (Files.exists(movedValid)) throw new IllegalStateException("Unrestored validation backup: " + movedValid);
		Files.move(rules, movedValid);
		try {
			// A directory at the rules path makes writing the rules file fail, so the edit must
			// throw IOException.
			Files.createDirectory(rules);
			Files.writeString(rules.resolve("write-blocker"), "disposable test");
			try {
				change("mob:minecraft:zombie", "ep_bonus", 200.0);
				throw new AssertionError("unwritable target accepted");
			} catch (IOException ignored) {
				// Both the active rules and the backup bytes must be unchanged after the failed
				// write.
				check(FrameworkControl.rules().equals(active) && Arrays.equals(Files.readAllBytes(movedValid), valid),
						"failed actual edit preserves active and previous persisted rules");
			}
		} finally {
			Files.deleteIfExists(rules.resolve("write-blocker"));
			// The blocker file and directory must be deleted before the move, since the directory
			// is at the target path.
			Files.deleteIfExists(rules);
			Files.move(movedValid, rules);
		}
		try {
			// Malformed JSON makes reload throw IOException; the active rules stay as they were
			// and the bad file is left in place.
			Files.writeString(rules, "{invalid-rules");
			try {
				FrameworkControl.reload();
				throw new AssertionError("invalid reload accepted");
			} catch (IOException ignored) {
				check(FrameworkControl.rules().equals(active) && Files.readString(rules).equals("{invalid-rules"),
						"invalid JSON reload preserves active rules and invalid file");
			}
		} finally {
			Files.write(rules, valid);
		}
	}

	/**
	 * Moves each tensura_framework_control_ key to the same name under the tensura_nexus_ prefix,
	 * storing a copy and removing the old key; names that are not present are skipped.
	 */
	private static void prototypeKeys(CompoundTag tag, String... identities) {
		for (String identity : identities) {
			String current = "tensura_framework_control_" + identity;
			if (!tag.contains(current)) continue;
			tag.put("tensura_nexus_" + identity, tag.get(current).copy());
			tag.remove(current);
		}
	}

	/**
	 * Always submits at the current revision with 2 as the first argument, so edits here are never
	 * stale; a null value removes that field's override.
	 */
	private static void change(String key, String field, Double value) throws Exception {
		FrameworkControl.edit(2, FrameworkControl.rules().revision(), key, field, value, "runtime-smoke");
	}

	private static void check(boolean condition, String label) {
		// The label is the AssertionError message on failure and the pass-log text otherwise.
		if (!condition) throw new AssertionError(label);
		FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CHECK_PASS {}", label);
	}
}
