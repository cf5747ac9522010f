/*
 * Applies a per-race skill policy (extra or removed intrinsic and learnable skills) when a race is
 * set on the server or re-checked after a respawn. change and respawn first store the policy as a
 * snapshot in the race instance's NBT tag through capture, then grant pushes a per-thread context
 * and runs the native grant. While it runs, intrinsic and learnable find that context by race and
 * owner, filter the native skill lists and record which added ids they passed through. After the
 * native grant returns, grant installs the remaining additions itself through add. snapshot and
 * intrinsicDecision read the stored copy rather than the live rules.
 */
package com.garvelia.tensura_framework_control.framework;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.rule.RaceSkillPolicy;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.race.TensuraRace;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/// Hooks that apply the configured race skill policy to race skill grants.
public final class RaceSkillHooks {
    /**
     * Key under the race instance tag; capture writes the snapshot here and snapshot reads it
     * back.
     */
    private static final String TAG = "tensura_framework_control_race_skill_policy";

    /**
     * Context for one running grant; the two sets collect registry ids that intrinsic and
     * learnable already returned to the native grant, so grant does not add them a second time.
     */
    private record Grant(
            ManasRaceInstance race,
            LivingEntity owner,
            RaceSkillPolicy policy,
            Set<String> nativeIntrinsic,
            Set<String> nativeLearnable) {}

    /**
     * A stack per thread, so a grant started inside another grant keeps its own context and pops
     * back to the outer one.
     */
    private static final ThreadLocal<Deque<Grant>> GRANTS =
            ThreadLocal.withInitial(ArrayDeque::new);

    private RaceSkillHooks() {}

    /// Wraps a race change: stores the policy snapshot, then runs the native grant and adds policy skills.
    public static void change(ManasRaceInstance race, LivingEntity owner, Runnable nativeGrant) {
        if (owner.level().isClientSide()) {
            // Client side runs the native grant unchanged.
            nativeGrant.run();
            return;
        }
        // Rules are keyed as "race:" followed by the race id, so each race has its own policy
        // entry.
        var policy = FrameworkControl.rules()
                .raceSkillPolicy("race:" + race.getRaceId());
        // Capture must come before grant so the snapshot already matches the new race while the
        // native grant runs and consults intrinsicDecision.
        capture(race, policy);
        grant(race, owner, policy, nativeGrant);
    }

    /// Re-captures and re-applies the race skill policy after a respawn.
    public static void respawn(ServerPlayer player, boolean conqueredEnd) {
        // Players returning from the End, client-side players and removed players keep their
        // current state untouched.
        if (conqueredEnd || player.level().isClientSide() || player.isRemoved()) return;
        RaceAPI.getRaceFrom(player).getRace().ifPresent(race -> {
            var policy = FrameworkControl.rules().raceSkillPolicy("race:" + race.getRaceId());
            capture(race, policy);
            // The snapshot is overwritten even for an empty policy, so a policy removed from the
            // rules also clears the stored copy; only the grant is skipped.
            if (!policy.isEmpty()) grant(race, player, policy, () -> {
                // No native grant runs on respawn; only policy additions are applied.
            });
            // Marked dirty even when nothing was granted, because capture has changed the race
            // tag.
            RaceAPI.getRaceFrom(player).markDirty();
        });
    }

    private static void grant(
            ManasRaceInstance race,
            LivingEntity owner,
            RaceSkillPolicy policy,
            Runnable nativeGrant) {
        Deque<Grant> grants = GRANTS.get();
        // Tracks which policy skills the native grant already handled for this owner.
        var context = new Grant(race, owner, policy, new HashSet<>(), new HashSet<>());
        // The context must be on the stack before the native grant runs, or current would find
        // nothing and the filters would pass native lists through unchanged.
        grants.push(context);
        try {
            nativeGrant.run();
            if (!policy.isEmpty()) {
                for (String id : policy.intrinsicAdd()) {
                    // If intrinsic removal is unsupported, intrinsic records no ids, so every
                    // intrinsicAdd id reaches add here; add still skips skills the owner already
                    // has.
                    if (!context.nativeIntrinsic().contains(id)) add(race, owner, id, false);
                }
                for (String id : policy.learnableAdd()) {
                    if (!context.nativeLearnable().contains(id)) add(race, owner, id, true);
                }
            }
        } finally {
            // Popping in finally keeps a failed native grant from leaving a stale context that
            // later calls on this thread would match.
            grants.pop();
            // Dropping the empty deque leaves no per-thread state behind once the outermost grant
            // ends.
            if (grants.isEmpty()) GRANTS.remove();
        }
    }

    /**
     * Matches by identity, not equals; ArrayDeque iterates from the most recent push, so the
     * innermost matching grant wins.
     */
    private static Grant current(ManasRaceInstance race, LivingEntity owner) {
        Deque<Grant> grants = GRANTS.get();
        for (Grant grant : grants) {
            if (grant.race() == race && grant.owner() == owner) return grant;
        }
        // GRANTS.get() may have just created an empty deque for a call outside any grant; removing
        // it keeps the thread clean.
        if (grants.isEmpty()) GRANTS.remove();
        return null;
    }

    /// Applies the captured policy to the native intrinsic skill list during a grant.
    public static List<ManasSkill> intrinsic(
            ManasRaceInstance race, LivingEntity owner, List<ManasSkill> nativeSkills) {
        Grant grant = current(race, owner);
        // Outside a grant, or with an empty policy, the native list is returned as is.
        if (grant == null || grant.policy().isEmpty()) return nativeSkills;
        var selected = delta(nativeSkills, grant.policy().intrinsicAdd(), grant.policy().intrinsicRemove());
        Skills storage = SkillAPI.getSkillsFrom(owner);
        // For Tensura races only TensuraSkill entries survive, and skills the owner already holds
        // are dropped so they are not granted twice.
        selected = selected.stream()
                .filter(skill -> !(race.getRace() instanceof TensuraRace) || skill instanceof TensuraSkill)
                .filter(skill -> storage.getSkill(skill).isEmpty())
                .toList();
        // Ids are recorded only when the race uses the standard learnIntrinsicSkills, so grant
        // adds the rest itself afterwards.
        if (intrinsicRemovalSupported(race.getRace())) {
            for (ManasSkill skill : selected) {
                grant.nativeIntrinsic().add(skill.getRegistryName().toString());
            }
        }
        return selected;
    }

    /// Applies the captured policy to the native learnable skill list during a grant.
    public static List<TensuraSkill> learnable(
            ManasRaceInstance race, LivingEntity owner, List<TensuraSkill> nativeSkills) {
        Grant grant = current(race, owner);
        if (grant == null || grant.policy().isEmpty()) return nativeSkills;
        Skills storage = SkillAPI.getSkillsFrom(owner);
        // Non-Tensura skills resolved from learnableAdd are dropped here; unlike intrinsic, every
        // kept id is recorded regardless of race support.
        var selected = delta(nativeSkills, grant.policy().learnableAdd(), grant.policy().learnableRemove()).stream()
                .filter(TensuraSkill.class::isInstance)
                .map(TensuraSkill.class::cast)
                .filter(skill -> storage.getSkill(skill).isEmpty())
                .toList();
        for (ManasSkill skill : selected) {
            grant.nativeLearnable().add(skill.getRegistryName().toString());
        }
        return selected;
    }

    /**
     * Native entries come first in their order, then additions; duplicates keep their first skill.
     * Example: native [a, b, c], removals [b], additions [c, d] gives [a, c, d], with c kept as
     * the native entry.
     */
    private static List<ManasSkill> delta(
            List<? extends ManasSkill> nativeSkills,
            List<String> additions,
            List<String> removals) {
        var selected = new LinkedHashMap<String, ManasSkill>();
        for (ManasSkill skill : nativeSkills) {
            if (skill != null && skill.getRegistryName() != null
                    && !removals.contains(skill.getRegistryName().toString())) {
                selected.putIfAbsent(skill.getRegistryName().toString(), skill);
            }
        }
        for (String id : additions) {
            ManasSkill skill = resolve(id);
            if (skill != null) selected.putIfAbsent(id, skill);
        }
        return new ArrayList<>(selected.values());
    }

    /**
     * Returns a skill only when the parsed id, the skill's own registry name and the registry's id
     * for it all agree; unparseable or unknown ids give null.
     */
    private static ManasSkill resolve(String id) {
        var location = ResourceLocation.tryParse(id);
        if (location == null) return null;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(location);
        return skill != null
                && location.equals(skill.getRegistryName())
                && location.equals(SkillAPI.getSkillRegistry().getId(skill))
                ? skill
                : null;
    }

    private static void add(ManasRaceInstance race, LivingEntity owner, String id, boolean learning) {
        ManasSkill skill = resolve(id);
        // Learnable grants need a TensuraSkill because only it offers createLearningInstance.
        if (skill == null || (learning && !(skill instanceof TensuraSkill))) {
            // Unknown ids and non-Tensura learnable targets are skipped.
            return;
        }
        Skills storage = SkillAPI.getSkillsFrom(owner);
        if (storage.getSkill(skill).isPresent()) return;
        ManasSkillInstance instance = learning
                ? ((TensuraSkill) skill).createLearningInstance(owner)
                : skill.createDefaultInstance();
        if (!learning) {
            // Policy intrinsic skills are flagged NoMagiculeCost and switched on when the skill
            // allows toggling.
            instance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
            if (instance.canBeToggled(owner)) instance.setToggled(true);
        }
        // onToggleOn runs only after learnSkill accepts the instance, so a rejected instance never
        // gets its toggle effect.
        if (storage.learnSkill(instance)) {
            if (!learning && instance.isToggled()) instance.onToggleOn(owner);
            // Both intrinsic and learnable grants are recorded as obtained intrinsic skills of the
            // race.
            if (!race.getObtainedIntrinsicSkills().contains(skill)) race.addIntrinsicSkill(skill);
            race.markDirty();
            RaceAPI.getRaceFrom(owner).markDirty();
        }
    }

    /// Returns the snapshot's decision for a skill: false if removed, true if added, null to defer to native.
    public static Boolean intrinsicDecision(ManasRaceInstance race, ManasSkill skill) {
        if (skill == null || skill.getRegistryName() == null) return null;
        RaceSkillPolicy policy = snapshot(race);
        String id = skill.getRegistryName().toString();
        if (policy.intrinsicRemove().contains(id)) return false;
        if (policy.intrinsicAdd().contains(id)) return true;
        return null;
    }

    public static RaceSkillPolicy snapshot(ManasRaceInstance race) {
        CompoundTag tag = race.getTag();
        if (tag == null || !tag.contains(TAG, Tag.TAG_COMPOUND)) return RaceSkillPolicy.empty();
        CompoundTag saved = tag.getCompound(TAG);
        // A snapshot from another schema or from a race other than the current one counts as no
        // policy, so switching race never reuses a stale policy.
        if (saved.getInt("schema") != 1 || !saved.getString("race").equals(race.getRaceId().toString())) {
            return RaceSkillPolicy.empty();
        }
        // read rejects lists over 1024 entries, and the record constructor may also throw; either
        // way the result is an empty policy.
        try {
            return new RaceSkillPolicy(
                    read(saved, "intrinsicAdd"), read(saved, "intrinsicRemove"),
                    read(saved, "learnableAdd"), read(saved, "learnableRemove"));
        } catch (IllegalArgumentException invalid) {
            return RaceSkillPolicy.empty();
        }
    }

    /// Stores the policy snapshot in the race instance tag.
    private static void capture(ManasRaceInstance race, RaceSkillPolicy policy) {
        // Builds a fresh compound each time, so the previous snapshot is replaced entirely rather
        // than merged.
        CompoundTag saved = new CompoundTag();
        saved.putInt("schema", 1);
        saved.putString("race", race.getRaceId().toString());
        write(saved, "intrinsicAdd", policy.intrinsicAdd());
        write(saved, "intrinsicRemove", policy.intrinsicRemove());
        write(saved, "learnableAdd", policy.learnableAdd());
        write(saved, "learnableRemove", policy.learnableRemove());
        race.getOrCreateTag().put(TAG, saved);
        race.markDirty();
    }

    private static void write(CompoundTag saved, String key, List<String> values) {
        var list = new ListTag();
        for (String value : values) list.add(StringTag.valueOf(value));
        saved.put(key, list);
    }

    private static List<String> read(CompoundTag saved, String key) {
        // A missing key or a list of another element type reads as an empty list.
        ListTag list = saved.getList(key, Tag.TAG_STRING);
        if (list.size() > 1024) throw new IllegalArgumentException("Oversized race skill snapshot");
        var values = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) values.add(list.getString(i));
        return values;
    }

    /// Supported only when learnIntrinsicSkills is declared by ManasRace or TensuraRace.
    public static boolean intrinsicRemovalSupported(ManasRace race) {
        try {
            var method = race.getClass().getMethod(
                    "learnIntrinsicSkills",
                    ManasRaceInstance.class,
                    LivingEntity.class);
            Class<?> owner = method.getDeclaringClass();
            return owner == ManasRace.class || owner == TensuraRace.class;
        } catch (ReflectiveOperationException unavailable) {
            return false;
        }
    }

    /// Supported only for Tensura races whose gainIntrinsicLearnable is declared by TensuraRace.
    public static boolean learnableRemovalSupported(ManasRace race) {
        // Same check as intrinsicRemovalSupported, but only TensuraRace itself may declare
        // gainIntrinsicLearnable, and non-Tensura races are never supported.
        if (!(race instanceof TensuraRace)) return false;
        try {
            var method = race.getClass().getMethod(
                    "gainIntrinsicLearnable",
                    ManasRaceInstance.class,
                    LivingEntity.class);
            return method.getDeclaringClass() == TensuraRace.class;
        } catch (ReflectiveOperationException unavailable) {
            return false;
        }
    }
}
