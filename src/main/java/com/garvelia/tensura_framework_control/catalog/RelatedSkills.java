/*
 * Builds the related-skill list and the native skill options for a race or mob row. Native ids
 * pass through declare, which drops the policy's removals, appends its additions and keeps only
 * registered skills. Everything lands in one insertion-ordered map keyed by id, so the first
 * source to name an id wins. Each result also carries a note key chosen by the kind of row.
 */
package com.garvelia.tensura_framework_control.catalog;

import com.garvelia.tensura_framework_control.framework.RaceSkillHooks;
import com.garvelia.tensura_framework_control.rule.RaceSkillPolicy;
import com.garvelia.tensura_framework_control.rule.RaceSkillValidator;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.data.existence.EntityExistenceData;
import io.github.manasmods.tensura.race.TensuraRace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * The skills a race or mob is related to: its native declarations without the policy's removals,
 * then the policy's additions. Only registered skills are listed.
 */
public final class RelatedSkills {
    /**
     * skills keeps the order in which ids were first declared; note is a translation key under the
     * related prefix.
     */
    public record Result(List<CatalogEntry.RelatedSkill> skills, String note) {}

    private static final String NOTE = "tensura_framework_control.related.";

    private RelatedSkills() {}

    /** Race declarations depend on the entity that takes the race, so every one is a candidate. */
    public static Result race(ManasRace race, RaceSkillPolicy policy) {
        Map<String, CatalogEntry.RelatedSkill> related = new LinkedHashMap<>();
        // null stands for no concrete entity; only TensuraRace races have a learnable list, and
        // others give an empty one.
        List<String> intrinsic = ids(race.getIntrinsicSkills(null));
        List<String> learnable = race instanceof TensuraRace tensura ? ids(tensura.getIntrinsicLearnable(null, null)) : List.of();
        // Intrinsic is declared first, so a skill that is both intrinsic and learnable is listed
        // once, with source race_intrinsic.
        declare(related, intrinsic, policy.intrinsicRemove(), policy.intrinsicAdd(), "race_intrinsic", true);
        declare(related, learnable, policy.learnableRemove(), policy.learnableAdd(), "race_learnable", true);
        return new Result(List.copyOf(related.values()), NOTE + "race_declarations_note");
    }

    public static CatalogEntry.RaceSkillOptions raceOptions(ManasRace race) {
        // Unlike race, these lists are the raw declarations, with no policy removals or additions
        // and no registry check.
        return new CatalogEntry.RaceSkillOptions(ids(race.getIntrinsicSkills(null)),
                race instanceof TensuraRace tensura ? ids(tensura.getIntrinsicLearnable(null, null)) : List.of(),
                RaceSkillHooks.intrinsicRemovalSupported(race), RaceSkillHooks.learnableRemovalSupported(race));
    }

    /**
     * Fixed abilities are declared; random ones are candidates with their chance. Without
     * existence data only the policy's additions are known.
     */
    public static Result mob(EntityExistenceData data, RaceSkillPolicy policy) {
        Map<String, CatalogEntry.RelatedSkill> related = new LinkedHashMap<>();
        declare(related, fixed(data), policy.intrinsicRemove(), policy.intrinsicAdd(), "mob_abilities", false);
        // Random abilities are filtered only by the intrinsic removals and never replace an id
        // already listed, so a skill that is both fixed and random keeps its fixed entry.
        if (data != null) data.abilitiesRandom().orElse(Map.of()).forEach((id, chance) -> {
            if (!policy.intrinsicRemove().contains(id.toString()) && RaceSkillValidator.registeredSkill(id.toString()))
                related.putIfAbsent(id.toString(), new CatalogEntry.RelatedSkill(id.toString(), "mob_random", true, "chance=" + chance));
        });
        // With an empty declared list this only appends the policy's learnable additions, after
        // the fixed and random ones.
        declare(related, List.of(), List.of(), policy.learnableAdd(), "mob_learnable", false);
        return new Result(List.copyOf(related.values()), NOTE + (data == null ? "mob_contextual_note" : "mob_initialization_note"));
    }

    /** Mob skills are changed after spawn, so both lists can always remove native skills. */
    public static CatalogEntry.RaceSkillOptions mobOptions(EntityExistenceData data) {
        return new CatalogEntry.RaceSkillOptions(fixed(data), List.of(), true, true);
    }

    private static List<String> fixed(EntityExistenceData data) {
        return data == null ? List.of() : data.abilities().orElse(List.of()).stream().map(ResourceLocation::toString).toList();
    }

    private static void declare(Map<String, CatalogEntry.RelatedSkill> related, List<String> declared, List<String> removed,
            List<String> added, String source, boolean conditional) {
        // Works on a copy, so the caller's lists stay unchanged, and removals never affect
        // additions. For example, declared [a, b], removed [b] and added [c, b] gives a, c, b.
        List<String> ids = new ArrayList<>(declared);
        ids.removeAll(removed);
        ids.addAll(added);
        for (String id : ids)
            if (RaceSkillValidator.registeredSkill(id))
                related.putIfAbsent(id, new CatalogEntry.RelatedSkill(id, source, conditional, ""));
    }

    private static List<String> ids(List<? extends ManasSkill> skills) {
        return skills.stream().map(skill -> skill.getRegistryName().toString()).toList();
    }
}
