/*
 * Holds the per-entity flags and policy snapshot used by MobSkillHooks, and converts them to and
 * from a schema-1 NBT compound. initialized means the policy step is done; knownExisting makes
 * later fresh calls do nothing. loaded treats every loaded entity as initialized. It restores the
 * stored policy only when the schema and scope match and each list is valid; otherwise it keeps an
 * empty policy.
 */
package com.garvelia.tensura_framework_control.framework;

import com.garvelia.tensura_framework_control.rule.RaceSkillPolicy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** Versioned per-entity record of the skill policy captured for a monster, stored in its NBT. */
public final class MobSkillState {
    /**
     * loaded looks for the compound under this key in the root tag. save returns the bare
     * compound, so a round trip needs the caller to store it under KEY.
     */
    public static final String KEY = "tensura_framework_control_mob_skill_policy";
    private boolean initialized;
    private boolean knownExisting;
    private RaceSkillPolicy policy = RaceSkillPolicy.empty();

    public boolean initialized() { return initialized; }
    public RaceSkillPolicy policy() { return policy; }
    /**
     * capture also sets knownExisting, so a later fresh cannot discard the snapshot.
     */
    public void capture(RaceSkillPolicy snapshot) {
        knownExisting = true; initialized = true; policy = snapshot;
    }
    /** Marks the entity as loaded from saved data, so no policy is applied again. */
    public void existing() { knownExisting = true; initialized = true; }
    /** Resets the policy unless the entity is already known to exist. */
    public void fresh() { if (!knownExisting) { initialized = false; policy = RaceSkillPolicy.empty(); } }

    /**
     * The scope is stored as "entity" so that loaded ignores a snapshot written for a different
     * scope.
     */
    public CompoundTag save(String scope) {
        CompoundTag data = new CompoundTag();
        data.putInt("schema", 1); data.putString("entity", scope); data.putBoolean("initialized", initialized);
        write(data, "intrinsicAdd", policy.intrinsicAdd());
        write(data, "intrinsicRemove", policy.intrinsicRemove());
        write(data, "learnableAdd", policy.learnableAdd());
        write(data, "learnableRemove", policy.learnableRemove());
        return data;
    }

    public void loaded(CompoundTag root, String scope) {
        // initialized is set before any check, so missing or mismatched data still blocks a second
        // application of the policy.
        initialized = true; policy = RaceSkillPolicy.empty();
        if (!root.contains(KEY, Tag.TAG_COMPOUND)) return;
        knownExisting = true;
        CompoundTag data = root.getCompound(KEY);
        // A wrong schema or scope leaves an empty policy while the entity stays initialized.
        if (data.getInt("schema") != 1 || !scope.equals(data.getString("entity"))) return;
        try {
            policy = new RaceSkillPolicy(read(data, "intrinsicAdd"), read(data, "intrinsicRemove"),
                read(data, "learnableAdd"), read(data, "learnableRemove"));
        } catch (IllegalArgumentException invalid) {
            policy = RaceSkillPolicy.empty();
        }
    }

    private static void write(CompoundTag data, String key, List<String> values) {
        ListTag list = new ListTag();
        for (String value : values) list.add(StringTag.valueOf(value));
        data.put(key, list);
    }

    private static List<String> read(CompoundTag data, String key) {
        // Asking for string elements means a list stored with another element type comes back
        // empty.
        ListTag list = data.getList(key, Tag.TAG_STRING);
        // The limit is 1024 entries per list; a list of 1025 rejects the whole snapshot.
        if (list.size() > 1024) throw new IllegalArgumentException("Oversized monster skill snapshot");
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.size(); ++i) values.add(list.getString(i));
        return values;
    }
}
