/*
 * Turns rules into skill mastery, learning and cooldown values, using per-thread state so callers
 * can scope each decision. enter and exit push and pop a stack of skill-instance scopes around
 * skill invocations, and every enter needs a matching exit on the same thread. A cooldown override
 * applies only when the top scope belongs to the same instance, and the native value seen there is
 * recorded per skill and mode along with a context string. rewritten marks a region where
 * cooldowns pass through unchanged, and nativeMastery reads a skill's own maximum while
 * maxMastery's override is suspended.
 */
package com.garvelia.tensura_framework_control.framework;

import com.garvelia.tensura_framework_control.FrameworkControl;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Runtime decisions for skill mastery, learning and cooldown overrides. */
public final class FrameworkHooks {
    private FrameworkHooks() {}

    public enum Invocation { ACTIVATION, PRESSED, HELD, RELEASED, PASSIVE, COUNTDOWN }

    private record Scope(ManasSkillInstance instance, Invocation invocation) {}

    private static final ThreadLocal<Deque<Scope>> SCOPES =
        ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<Boolean> WRITING =
        ThreadLocal.withInitial(() -> false);
    private static final ThreadLocal<Boolean> NATIVE_READING =
        ThreadLocal.withInitial(() -> false);
    /**
     * These maps are shared by all threads and keyed as "<skillId>#<mode>".
     */
    private static final Map<String, Integer> OBSERVED_CD = new ConcurrentHashMap<>();
    private static final Map<String, String> CD_CONTEXT = new ConcurrentHashMap<>();

    public static String key(ManasSkill skill) {
        return "skill:" + SkillAPI.getSkillRegistry().getId(skill);
    }

    public static int maxMastery(ManasSkill skill, int vanilla) {
        if (NATIVE_READING.get()) return vanilla;
        // A missing rule returns vanilla, and a rule value is truncated to int.
        return (int) FrameworkControl.rules().value(key(skill), "mastery_required", vanilla);
    }

    public static int nativeMastery(ManasSkill skill) {
        // While this flag is set on the thread, maxMastery returns the vanilla value. Removing it
        // restores the default of false.
        NATIVE_READING.set(true);
        try {
            return skill.getMaxMastery();
        } finally {
            NATIVE_READING.remove();
        }
    }

    public static Integer masteryOverride(ManasSkill skill) {
        Double value = FrameworkControl.rules().get(key(skill), "mastery_required");
        return value == null ? null : value.intValue();
    }

    public static Integer learningOverride(ManasSkill skill) {
        Double value = FrameworkControl.rules().get(key(skill), "learning_required");
        return value == null ? null : value.intValue();
    }

    public static void enter(ManasSkillInstance instance, boolean onTick) {
        // Tick calls are recorded as PASSIVE and all other calls as ACTIVATION.
        enter(instance, onTick ? Invocation.PASSIVE : Invocation.ACTIVATION);
    }

    public static void enter(ManasSkillInstance instance, Invocation invocation) {
        SCOPES.get().push(new Scope(instance, invocation));
    }

    /**
     * A countdown scope has a null instance, so cooldown never matches it and returns the value
     * unchanged while it is on top.
     */
    public static void enterCountdown() { SCOPES.get().push(new Scope(null, Invocation.COUNTDOWN)); }
    public static void exit() {
        // Popping an empty deque throws NoSuchElementException, so calling exit without a prior
        // enter fails. Removing an empty stack frees the thread-local.
        SCOPES.get().pop();
        if (SCOPES.get().isEmpty()) SCOPES.remove();
    }

    /** Last native cooldown observed for the skill and mode. */
    public static Integer observed(String skillId, int mode) {
        return OBSERVED_CD.get(skillId + "#" + mode);
    }

    public static String observedContext(String skillId, int mode) {
        return CD_CONTEXT.get(skillId + "#" + mode);
    }

    public static int cooldown(ManasSkillInstance instance, int value, int mode) {
        Deque<Scope> scopes = SCOPES.get();
        // The value is returned unchanged while writing, outside a scope, for another instance,
        // for values of 0 or less, or for a negative mode.
        if (WRITING.get() || scopes.isEmpty() || scopes.peek().instance() != instance
            || value <= 0 || mode < 0) return value;
        String id = instance.getSkillId().toString();
        // The native value is recorded under <skillId>#<mode> before any override applies.
        OBSERVED_CD.put(id + "#" + mode, value);
        // The context reads, for example, "scope=passive; stage=mastery; progress=12; time=...".
        // Negative mastery is reported as the learning stage.
        CD_CONTEXT.put(id + "#" + mode,
            "scope=" + scopes.peek().invocation().name().toLowerCase(java.util.Locale.ROOT)
                + "; stage=" + (instance.getMastery() < 0 ? "learning" : "mastery")
                + "; progress=" + instance.getMastery()
                + "; time=" + java.time.Instant.now());
        Double override = FrameworkControl.rules().get("skill:" + id, "cd." + mode);
        return override == null ? value : override.intValue();
    }

    public static void rewritten(Runnable callback) {
        // Saves the outer flag so a nested call leaves it true, and only the outermost call clears
        // it.
        boolean outer = WRITING.get();
        WRITING.set(true);
        try { callback.run(); }
        finally {
            if (outer) WRITING.set(true);
            else WRITING.remove();
        }
    }

    /**
     * The maps are cleared for all threads, but the thread-locals are reset only on the calling
     * thread.
     */
    public static void clear() {
        OBSERVED_CD.clear();
        CD_CONTEXT.clear();
        SCOPES.remove();
        WRITING.remove();
    }
}
