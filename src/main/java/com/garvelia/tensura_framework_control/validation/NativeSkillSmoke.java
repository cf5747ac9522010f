/*
 * Drives real registered Tensura skills on a temporary zombie with no AI, to check that framework
 * cooldown rules override the cooldown a skill assigns natively. It covers each mode and each
 * callback kind (pressed, held, released, passive tick, bulk assignment), and checks that clearing
 * a rule brings the native value back. Each scenario learns a skill and records its native
 * cooldown, then edits rules through change, triggers the skill again and asserts the result with
 * check, which throws on the first failure. Every rule touched is remembered in one shared map, so
 * run can restore the rules and remove spawned entities even when a check fails.
 */
package com.garvelia.tensura_framework_control.validation;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.framework.FrameworkHooks;
import com.garvelia.tensura_framework_control.mixin.FrameworkControlAttributeAccess;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.entity.magic.shield.ShieldEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;

public final class NativeSkillSmoke {
    private NativeSkillSmoke() {}

    /**
     * Runs only when the JVM system property is set to true, because Boolean.getBoolean returns
     * false when the property is missing. The scenarios run in a fixed order on one owner, so
     * skills learned earlier stay learned while later scenarios run.
     */
    public static void run(MinecraftServer server) throws Exception {
        if (!Boolean.getBoolean("tensura_framework_control.smoke")) throw new IllegalStateException("Native skill smoke is opt-in only");
        // UUIDs of the entities present before the test; any other entity found at the end counts
        // as created by it.
        Set<UUID> originalEntities = new HashSet<>();
        server.overworld().getAllEntities().forEach(e -> originalEntities.add(e.getUUID()));
        // Original rule value for each field, kept in the order the fields were first touched;
        // only change adds to it.
        Map<Field, Double> previous = new LinkedHashMap<>();
        Zombie owner = EntityType.ZOMBIE.create(server.overworld());
        if (owner == null) throw new AssertionError("No smoke owner");
        owner.setNoAi(true);
        owner.setPersistenceRequired();
        // Places the owner three blocks above the centre of the world spawn point.
        owner.setPos(server.overworld().getSharedSpawnPos().getCenter().add(0, 3, 0));
        try {
            check(server.overworld().addFreshEntity(owner), "native skill owner initialized");
            energy(owner);
            pressed(owner, previous);
            heldAndReleased(owner, previous);
            passive(owner, previous);
            bulk(owner, previous);
            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_NATIVE_SKILL_PASS pressed held released passive bulk countdown reset");
        } finally {
            // Restores the rules in reverse order of first change. Each key holds the value from
            // before any edit, so the final rule state equals the state before the run.
            List<Field> fields = new ArrayList<>(previous.keySet());
            Collections.reverse(fields);
            for (Field field : fields) edit(field, previous.get(field));
            // Copies the entity list first so that discard does not disturb the iteration. Players
            // are never removed, not even ones that joined during the test.
            for (Entity entity : new ArrayList<>(entities(server))) if (!originalEntities.contains(entity.getUUID()) && !(entity instanceof Player)) entity.discard();
        }
    }
    /**
     * Addresses one rule: entry is "skill:<id>" and property is "cd.<mode>", as built in change.
     */
    private record Field(String entry, String property) {}
    private static List<Entity> entities(MinecraftServer server) { List<Entity> result = new ArrayList<>(); server.overworld().getAllEntities().forEach(result::add); return result; }
    /**
     * Looks up a skill by id, creates its default instance, tags it with NoMagiculeCost and
     * teaches it to the owner. Fails if the id is not registered or if learning is refused.
     */
    private static ManasSkillInstance learned(Zombie owner, String id) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(id));
        if (skill == null) throw new AssertionError("Missing actual registered skill: " + id);
        ManasSkillInstance instance = skill.createDefaultInstance();
        instance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        check(SkillAPI.getSkillsFrom(owner).learnSkill(instance, Component.empty()), "native storage learns " + id);
        return instance;
    }
    private static void pressed(Zombie owner, Map<Field, Double> previous) throws Exception {
        ManasSkillInstance flame = learned(owner, "tensura:black_flame");
        // Captures the native cooldowns of modes 1 and 3 before any rule exists, for the restore
        // check at the end.
        flame.onPressed(owner, 0, 1); int nativeBall = flame.getCoolDown(1);
        flame.onPressed(owner, 0, 3); int nativeFlare = flame.getCoolDown(3);
        check(nativeBall > 0 && nativeFlare > 0, "real pressed modes provide positive native CD");
        change(previous, flame, 1, 7D); change(previous, flame, 3, 11D);
        // Clears the cooldowns and refills energy so the second casts start from the same state as
        // the first.
        flame.setCoolDowns(0); energy(owner); flame.onPressed(owner, 0, 1); flame.onPressed(owner, 0, 3);
        check(flame.getCoolDown(1) == 7 && flame.getCoolDown(3) == 11 && flame.getCoolDown(0) == 0, "real pressed mode overrides are independent");
        context(flame, 1, "pressed"); context(flame, 3, "pressed");
        // After the override casts, mode 3 holds 11 and mode 1 holds 7. Each timer pass subtracts
        // one, so after the first pass mode 3 reads 10 and mode 1 reads 6, which is remaining
        // minus 4. Mode 1 stays at 0 once remaining drops below 4.
        for (int remaining = 10; remaining >= 0; remaining--) { timers(owner); check(flame.getCoolDown(3) == remaining && flame.getCoolDown(1) == Math.max(0, remaining - 4), "native framework timer decrements once " + remaining); }
        // Overriding with zero must give a zero cooldown even though the native value is positive.
        change(previous, flame, 1, 0D); energy(owner); flame.onPressed(owner, 0, 1); check(flame.getCoolDown(1) == 0, "real cast can override positive CD to zero");
        // Passing null clears both rules, so the casts must again give the values captured at the
        // start.
        change(previous, flame, 1, null); change(previous, flame, 3, null); energy(owner); flame.onPressed(owner, 0, 1); flame.onPressed(owner, 0, 3);
        check(flame.getCoolDown(1) == nativeBall && flame.getCoolDown(3) == nativeFlare, "real pressed casts restore original CD after reset");
    }
    private static void heldAndReleased(Zombie owner, Map<Field, Double> previous) throws Exception {
        ManasSkillInstance shield = learned(owner, "tensura:aura_shield");
        // The held callback spawns a shield, and the skill stores that shield's entity id under
        // ShieldEntity in its tag.
        energy(owner); check(shield.onHeld(owner, 0, 0), "real held callback creates shield");
        Entity created = owner.level().getEntity(shield.getOrCreateTag().getInt("ShieldEntity"));
        if (created instanceof ShieldEntity actual) {
            // Zero health makes the next held tick fail, and that failure is where the native
            // cooldown gets written.
            actual.setHealth(0); check(!shield.onHeld(owner, 1, 0), "real broken shield interrupts held callback");
            int nativeCD = shield.getCoolDown(0); check(nativeCD > 0, "native held interruption assigns CD");
            // The cooldown is zeroed before the failing tick, so the 13 read afterwards can only
            // come from the override.
            change(previous, shield, 0, 13D); shield.setCoolDown(0, 0); check(!shield.onHeld(owner, 1, 0) && shield.getCoolDown(0) == 13, "real held CD override");
            context(shield, 0, "held"); actual.setHealth(10);
            shield.setCoolDown(0, 0); change(previous, shield, 0, 17D); shield.onRelease(owner, 2, 0, 0); check(shield.getCoolDown(0) == 17, "real release CD override");
            // Sets the ShieldEntity tag to the shield's id again, so this release works on the
            // same shield as the overridden release did.
            context(shield, 0, "released"); change(previous, shield, 0, null); shield.setCoolDown(0, 0); shield.getOrCreateTag().putInt("ShieldEntity", actual.getId()); shield.onRelease(owner, 2, 0, 0); check(shield.getCoolDown(0) == nativeCD, "real release restores native CD"); actual.discard();
        } else throw new AssertionError("Native Aura Shield was not created");
    }
    private static void passive(Zombie owner, Map<Field, Double> previous) throws Exception {
        // Pressing mode 0 activates the skill, which must then have a positive cooldown and be
        // able to tick.
        ManasSkillInstance titan = learned(owner, "tensura:titanification"); titan.onPressed(owner, 0, 0);
        int initialCD = titan.getCoolDown(0); check(initialCD > 0 && titan.canTick(owner), "native Titanification activation");
        // Setting activatedDuration to 5 before one onTick makes this tick end the activation,
        // which is where the skill reassigns its cooldown. The rule must win, leaving 19 and a
        // skill that no longer ticks.
        change(previous, titan, 0, 19D); titan.getOrCreateTag().putInt("activatedDuration", 5); titan.onTick(owner);
        check(titan.getCoolDown(0) == 19 && !titan.canTick(owner), "real passive expiration overrides reassignment");
        context(titan, 0, "passive");
        // The hook's recorded native value must be below the cooldown set on activation. This
        // shows the hook stores the value assigned at expiration, not a timer that had counted
        // down.
        Integer nativeCD = FrameworkHooks.observed(titan.getSkillId().toString(), 0);
        check(nativeCD != null && nativeCD > 0 && nativeCD < initialCD, "passive CD observation records assignment, not remaining timer");
        // Repeats the activation and expiration with the rule cleared; the cooldown must equal the
        // observed native value.
        change(previous, titan, 0, null); titan.setCoolDown(0, 0); titan.onPressed(owner, 0, 0); titan.getOrCreateTag().putInt("activatedDuration", 5); titan.onTick(owner);
        check(titan.getCoolDown(0) == nativeCD, "real passive CD reset restores native value");
    }
    private static void bulk(Zombie owner, Map<Field, Double> previous) throws Exception {
        // Uses a three-mode learning instance bound to ability slot 0. Its hold start fails on an
        // unmet prerequisite, and that failure writes every mode's cooldown in one call.
        ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.parse("tensura:create_greater_undead"));
        if (!(skill instanceof TensuraSkill tensura)) throw new AssertionError("Missing Greater Undead magic");
        ManasSkillInstance learning = tensura.createLearningInstance(owner);
        check(learning.getModes() == 3 && SkillAPI.getSkillsFrom(owner).learnSkill(learning, Component.empty()), "native multi-mode learning fixture");
        // Stores the mastery so the test can show that a failed start leaves learning progress
        // untouched.
        TensuraStorages.getAbilityFrom(owner).setAbilitySlot(0, skill, 0); double progress = learning.getMastery();
        check(!SkillAPI.getSkillsFrom(owner).startHoldSkill(learning, 0, 0), "native activation rejects unmet prerequisite");
        int nativeCD = learning.getCoolDown(0); check(nativeCD > 0 && learning.getCoolDown(1) == nativeCD && learning.getCoolDown(2) == nativeCD, "native prerequisite failure writes all cooldown modes");
        // A different override per mode (5, 7, 9) shows that the bulk write applies each mode's
        // own rule rather than one value for all modes.
        change(previous, learning, 0, 5D); change(previous, learning, 1, 7D); change(previous, learning, 2, 9D); learning.setCoolDowns(0);
        check(!SkillAPI.getSkillsFrom(owner).startHoldSkill(learning, 0, 0), "native activation still checks prerequisite");
        check(learning.getCoolDown(0) == 5 && learning.getCoolDown(1) == 7 && learning.getCoolDown(2) == 9, "native bulk assignment applies each mode's own CD rule");
        check(learning.getMastery() == progress, "failed native prerequisite cannot rewrite learning progress");
        // Only the change call is in the loop body; setCoolDowns runs once, after all three rules
        // are cleared.
        for (int mode = 0; mode < 3; mode++) change(previous, learning, mode, null); learning.setCoolDowns(0);
        check(!SkillAPI.getSkillsFrom(owner).startHoldSkill(learning, 0, 0) && learning.getCoolDown(0) == nativeCD && learning.getCoolDown(1) == nativeCD && learning.getCoolDown(2) == nativeCD, "native bulk assignment restores original rule after reset");
    }
    /**
     * Runs one pass of the storage's private static timer check by reflection, with a null
     * receiver, so each call lowers running cooldowns by one.
     */
    private static void timers(Zombie owner) throws Exception { Class<?> storageClass = Class.forName("io.github.manasmods.manascore.skill.impl.SkillStorage"); Method tick = storageClass.getDeclaredMethod("checkSkillTimers", LivingEntity.class, Skills.class); tick.setAccessible(true); tick.invoke(null, owner, SkillAPI.getSkillsFrom(owner)); }
    /**
     * Raises the base of both maximum-energy attributes through the mixin accessor and marks them
     * dirty. It then sets current aura and magicule to the same 1,000,000, so each cast starts
     * with a full pool.
     */
    private static void energy(Zombie owner) { for (Holder<Attribute> holder : List.of(TensuraAttributes.MAX_AURA, TensuraAttributes.MAX_MAGICULE)) { AttributeInstance attribute = owner.getAttribute(holder); if (attribute == null) throw new AssertionError("Missing native energy attribute"); FrameworkControlAttributeAccess access = (FrameworkControlAttributeAccess) attribute; access.frameworkControl$base(1_000_000D); access.frameworkControl$dirty(); } IExistence existence = TensuraStorages.getExistenceFrom(owner); existence.setAura(1_000_000D); existence.setMagicule(1_000_000D); existence.markDirty(); }
    /**
     * Fails unless the last observed context for this skill and mode contains "scope=<scope>;".
     * The trailing semicolon means a scope that only begins with the name does not match.
     */
    private static void context(ManasSkillInstance instance, int mode, String scope) { String observed = FrameworkHooks.observedContext(instance.getSkillId().toString(), mode); check(observed != null && observed.contains("scope=" + scope + ";"), "native CD context identifies " + scope); }
    /**
     * Stores the current rule value only the first time a field is touched, so later overrides
     * cannot replace the original kept for restoring. A null value clears the rule.
     */
    private static void change(Map<Field, Double> previous, ManasSkillInstance instance, int mode, Double value) throws Exception { Field field = new Field("skill:" + instance.getSkillId(), "cd." + mode); if (!previous.containsKey(field)) previous.put(field, FrameworkControl.rules().get(field.entry(), field.property())); edit(field, value); }
    /**
     * Submits the edit against the current rules revision, labelled native-skill-smoke; if the
     * call throws, the run ends.
     */
    private static void edit(Field field, Double value) throws Exception { FrameworkControl.edit(2, FrameworkControl.rules().revision(), field.entry(), field.property(), value, "native-skill-smoke"); }
    /**
     * Throws an AssertionError carrying the label on failure, and otherwise logs the label as
     * passed.
     */
    private static void check(boolean condition, String label) { if (!condition) throw new AssertionError(label); FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CHECK_PASS {}", label); }
}
