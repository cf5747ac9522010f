/*
 * Builds a sorted list of catalog rows, one for each registered skill, one for each race, and one
 * for each entity type that has default attributes other than the player. Each row carries fields
 * whose values come from the live objects, from rule overrides, from observed hook data and from
 * reflection on which class declares key methods. It also checks a candidate rule set against such
 * a list. Server builds record first-seen race attributes and aura and magicule ranges in two
 * static maps, which validation reads back. Client builds use empty rules, skip observed data and
 * leave those maps untouched.
 */
package com.garvelia.tensura_framework_control.catalog;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.framework.FrameworkHooks;
import com.garvelia.tensura_framework_control.framework.SkillEnergyHooks;
import com.garvelia.tensura_framework_control.rule.MobSkillValidator;
import com.garvelia.tensura_framework_control.rule.RaceSkillValidator;
import com.garvelia.tensura_framework_control.rule.Rules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.config.ability.AbilityConfig;
import io.github.manasmods.tensura.data.existence.EntityExistenceData;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.registry.data.TensuraCustomData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

public final class Catalog {
    /**
     * Holds, per race id, a copy of the race's attribute modifier map taken by the first
     * authoritative build. Later server builds reuse that copy, so the native values shown stay
     * the ones captured first until clear runs.
     */
    private static final Map<String, Map<net.minecraft.core.Holder<Attribute>, ManasRace.AttributeTemplate>>
            ORIGINAL_RACE_ATTRIBUTES = new HashMap<>();
    /**
     * Maps keys such as "race:<id>/aura_min" to the first range value an authoritative build read.
     * Only the effective lookup used during validation reads it.
     */
    private static final Map<String, Double> ORIGINAL_RANGES = new HashMap<>();

    private Catalog() {
    }

    /**
     * After this, the next authoritative build captures both attributes and ranges again from the
     * current race objects.
     */
    public static void clear() {
        ORIGINAL_RACE_ATTRIBUTES.clear();
        ORIGINAL_RANGES.clear();
    }

    /**
     * The value is stored as text from Double.toString, so 5 becomes "5.0". The effective lookup
     * parses it back with Double.parseDouble.
     */
    private static CatalogEntry.Field numeric(String key, String label, double value, String unit, boolean editable,
                                              double min, double max, boolean integer) {
        return new CatalogEntry.Field(key, label, Double.toString(value), unit, editable, min, max, integer);
    }

    /**
     * Rows built this way have no related skills and an empty note.
     */
    private static CatalogEntry row(String kind, String id, Component name, String category,
                                    List<CatalogEntry.Field> fields) {
        return row(kind, id, name, category, fields, new RelatedSkills.Result(List.of(), ""));
    }

    /**
     * Race and mob rows get empty skill options by default; every other kind gets null.
     */
    private static CatalogEntry row(String kind, String id, Component name, String category,
                                    List<CatalogEntry.Field> fields, RelatedSkills.Result related) {
        return row(kind, id, name, category, fields, related,
                kind.equals("race") || kind.equals("mob")
                        ? new CatalogEntry.RaceSkillOptions(List.of(), List.of(), false, false)
                        : null);
    }

    private static CatalogEntry row(String kind, String id, Component name, String category,
                                    List<CatalogEntry.Field> fields, RelatedSkills.Result related,
                                    CatalogEntry.RaceSkillOptions options) {
        // A translatable name keeps its translation key, with the flag set, so the reader can
        // resolve it in its own language; any other name is stored as resolved text.
        boolean translated = name.getContents() instanceof TranslatableContents;
        String text = translated ? ((TranslatableContents) name.getContents()).getKey() : name.getString();
        // The key joins kind and id, so kind "skill" and id "a:b" give "skill:a:b". The namespace
        // is the id text before its first colon, or the whole id if it has none.
        return new CatalogEntry(kind + ":" + id, kind, id, text, translated,
                id.split(":", 2)[0], category, fields, related.skills(), related.note(), options);
    }

    /**
     * A null server yields null registries, which leaves mob existence data empty and every mob's
     * base EP shown as "contextual".
     */
    public static List<CatalogEntry> build(MinecraftServer server) {
        return build(server == null ? null : server.registryAccess(), FrameworkControl.rules(), true);
    }

    public static List<CatalogEntry> buildWithRules(MinecraftServer server, Rules rules) {
        return build(server == null ? null : server.registryAccess(), rules, true);
    }

    /**
     * With empty rules, every rule-backed value falls back to its default, and observed cooldowns,
     * energy data and EP bonus fields are left out.
     */
    public static List<CatalogEntry> buildClient(RegistryAccess registries) {
        return build(registries, Rules.empty(), false);
    }

    private static List<CatalogEntry> build(RegistryAccess registries, Rules rules, boolean authoritative) {
        List<CatalogEntry> rows = new ArrayList<>();
        for (ManasSkill skill : SkillAPI.getSkillRegistry()) {
            String id = SkillAPI.getSkillRegistry().getId(skill).toString();
            List<CatalogEntry.Field> fields = new ArrayList<>();
            // Any exception in this block stops the remaining fields for this skill, but the row
            // is still added with the fields gathered so far.
            try {
                // On the server the shown maximum goes through FrameworkHooks.maxMastery with the
                // skill's own value passed in; the client shows the skill's own value.
                int max = authoritative ? FrameworkHooks.maxMastery(skill, skill.getMaxMastery())
                        : skill.getMaxMastery();
                // Fields are only editable when the skill keeps the base implementation of the relevant logic.
                boolean commonMastery = skill.getClass().getMethod("isMastered", ManasSkillInstance.class,
                        net.minecraft.world.entity.LivingEntity.class).getDeclaringClass() == ManasSkill.class;
                // getMethod finds the public method through the class hierarchy, and
                // getDeclaringClass names the class that last declared it. An override in any
                // subclass therefore makes this comparison fail and locks the field.
                Class<?> maxOwner = skill.getClass().getMethod("getMaxMastery").getDeclaringClass();
                // Mastery is editable only if isMastered stays with ManasSkill and getMaxMastery
                // stays with ManasSkill or Skill. The max > 0 check below also locks it when the
                // maximum is zero or negative.
                commonMastery &= maxOwner == ManasSkill.class || maxOwner == Skill.class;
                fields.add(numeric("mastery_required", "tensura_framework_control.field.mastery_required",
                        max, "tensura_framework_control.unit.points", commonMastery && max > 0, 1D, 1_000_000D, true));
                Class<?> gainOwner = skill.getClass().getMethod("addMasteryPoint", ManasSkillInstance.class,
                        net.minecraft.world.entity.LivingEntity.class, double.class).getDeclaringClass();
                // The multiplier is editable only when addMasteryPoint has not been overridden
                // below ManasSkill or TensuraSkill.
                boolean commonGain = gainOwner == ManasSkill.class || gainOwner == TensuraSkill.class;
                fields.add(numeric("mastery_multiplier", "tensura_framework_control.field.mastery_multiplier",
                        rules.value("skill:" + id, "mastery_multiplier", 1D),
                        "tensura_framework_control.unit.multiplier", commonGain, 0D, 100D, false));
                // Learning fields exist only for TensuraSkill, because their defaults and the
                // checked methods belong to that class.
                if (skill instanceof TensuraSkill) {
                    AbilityConfig config = ConfigRegistry.getConfig(AbilityConfig.class);
                    boolean learning = skill.getClass().getMethod("getAcquirementMastery",
                            net.minecraft.world.entity.LivingEntity.class).getDeclaringClass()
                            == TensuraSkill.class
                            && skill.getClass().getMethod("getLearningPointRequirement", ManasSkillInstance.class,
                                    net.minecraft.world.entity.LivingEntity.class, int.class).getDeclaringClass()
                            == TensuraSkill.class;
                    // With no rule set, the shown value is the global learning point requirement
                    // from AbilityConfig.
                    fields.add(numeric("learning_required", "tensura_framework_control.field.learning_required",
                            rules.value("skill:" + id, "learning_required",
                                    config.Learning.learningPointRequirement),
                            "tensura_framework_control.unit.points", learning, 1D, 1_000_000D, true));
                    // The learning multiplier is editable only if neither addLearnPoint nor
                    // learnMode is overridden below TensuraSkill.
                    boolean commonLearningGain = skill.getClass().getMethod("addLearnPoint",
                            ManasSkillInstance.class, net.minecraft.world.entity.LivingEntity.class, int.class,
                            double.class).getDeclaringClass() == TensuraSkill.class
                            && skill.getClass().getMethod("learnMode", ManasSkillInstance.class,
                            net.minecraft.world.entity.LivingEntity.class, int.class, double.class, boolean.class)
                            .getDeclaringClass() == TensuraSkill.class;
                    fields.add(numeric("learning_multiplier", "tensura_framework_control.field.learning_multiplier",
                            rules.value("skill:" + id, "learning_multiplier", 1D),
                            "tensura_framework_control.unit.multiplier", commonLearningGain, 0D, 100D, false));
                }
                ManasSkillInstance scratch = skill.createDefaultInstance();
                // A throwaway default instance supplies the mode count. The count is clamped to
                // 0..128, so a negative count adds no cooldown fields and a count of 500 adds 128.
                int modes = Math.min(128, Math.max(0, scratch.getModes()));
                // Only Tensura skills get an energy support record, and it gates both the scope
                // note and the per-mode energy fields.
                SkillEnergyHooks.Support energySupport = skill instanceof TensuraSkill tensura
                        ? SkillEnergyHooks.support(tensura) : null;
                if (energySupport != null) {
                    fields.add(new CatalogEntry.Field("energy_note", "tensura_framework_control.field.energy_scope",
                            energySupport.reason(), "", false, 0D, 0D, false));
                }
                for (int mode = 0; mode < modes; mode++) {
                    Double configured = rules.get("skill:" + id, "cd." + mode);
                    Integer observed = authoritative ? FrameworkHooks.observed(id, mode) : null;
                    // A configured rule wins and is shown as a number, for example "30.0". Without
                    // one, an observed value shows as "observed:" plus the ticks or seconds
                    // recorded, and otherwise the text is "dynamic".
                    String value = configured != null ? configured.toString()
                            : observed != null ? "observed:" + observed : "dynamic";
                    fields.add(new CatalogEntry.Field("cd." + mode,
                            "tensura_framework_control.field.cooldown", value,
                            "tensura_framework_control.unit.seconds", true, 0D, 86_400D, true));
                    // The observed context is a read-only companion field, added only on the
                    // server and only when the hooks recorded one.
                    String context = authoritative ? FrameworkHooks.observedContext(id, mode) : null;
                    if (context != null) {
                        fields.add(new CatalogEntry.Field("cd_context." + mode,
                                "tensura_framework_control.field.cd_context", context, "", false, 0D, 0D, false));
                    }
                    if (energySupport != null) {
                        // Energy fields for this mode are added by SkillEnergyCatalog, which is
                        // told whether the skill's energy handling is supported.
                        SkillEnergyCatalog.add(fields, "skill:" + id, rules, mode, energySupport.supported());
                        if (authoritative) {
                            // Adds one read-only field for each channel that has an observation
                            // for this mode, keyed "energy_observed_<channel>.<mode>" with the
                            // channel name lower-cased.
                            for (SkillEnergyHooks.Channel channel : SkillEnergyHooks.Channel.values()) {
                                SkillEnergyHooks.Observation observation =
                                        SkillEnergyHooks.observed(id, mode, channel);
                                if (observation != null) {
                                    fields.add(new CatalogEntry.Field("energy_observed_"
                                            + channel.name().toLowerCase(java.util.Locale.ROOT) + "." + mode,
                                            "tensura_framework_control.field.energy_observed_"
                                            + channel.name().toLowerCase(java.util.Locale.ROOT),
                                            observation.context(), "", false, 0D, 0D, false));
                                }
                            }
                        }
                    }
                }
            } catch (Exception failure) {
                // Warnings are keyed by skill id, so a failing skill is reported once instead of
                // on every rebuild.
                FrameworkControl.warnOnce("catalog:" + id, failure);
            }
            String category = "MISC";
            try {
                // Not every skill declares getType, so it is called reflectively. A missing method
                // or an exception it throws leaves the category at MISC.
                category = Objects.toString(
                        skill.getClass().getMethod("getType").invoke(skill));
            } catch (ReflectiveOperationException ignored) {
            }
            // The fallback walks up from the concrete class and takes the nearest superclass named
            // Magic, Battlewill or Art, upper-cased, for example MAGIC.
            if (category.equals("MISC")) {
                for (Class<?> type = skill.getClass(); type != null; type = type.getSuperclass()) {
                    if (type.getSimpleName().equals("Magic")
                            || type.getSimpleName().equals("Battlewill")
                            || type.getSimpleName().equals("Art")) {
                        category = type.getSimpleName().toUpperCase(java.util.Locale.ROOT);
                        break;
                    }
                }
            }
            rows.add(row("skill", id, skill.getName(), category, fields));
        }
        for (ManasRace race : RaceAPI.getRaceRegistry()) {
            String id = race.getRegistryName().toString();
            // On the server, computeIfAbsent keeps the first snapshot for this id. On the client,
            // a fresh copy is taken every time.
            var original = authoritative
                    ? ORIGINAL_RACE_ATTRIBUTES.computeIfAbsent(id, ignored -> new HashMap<>(race.getAttributeModifiers()))
                    : new HashMap<>(race.getAttributeModifiers());
            List<CatalogEntry.Field> fields = new ArrayList<>();
            for (Map.Entry<net.minecraft.core.Holder<Attribute>, ManasRace.AttributeTemplate> attribute
                    : original.entrySet()) {
                // The property key is "attribute." followed by the attribute's registry id, which
                // is the name rules use under "race:<id>".
                String property = "attribute." + BuiltInRegistries.ATTRIBUTE.getKey(attribute.getKey().value());
                double nativeValue = attribute.getValue().amount();
                String label = attribute.getKey().value().getDescriptionId();
                // The unit shown is the modifier operation's name. The lower bound is -1,000,000
                // for ADD_VALUE and -0.99 for other operations, with 1,000,000 as the upper bound
                // in both cases.
                fields.add(numeric(property, label, rules.value("race:" + id, property, nativeValue),
                        attribute.getValue().operation().name(), true,
                        attribute.getValue().operation() == AttributeModifier.Operation.ADD_VALUE
                                ? -1_000_000D : -0.99D, 1_000_000D, false));
            }
            if (race instanceof TensuraRace tensura) {
                try {
                    // Each range is editable only when DefaultRace still declares its getter,
                    // meaning the race has not overridden it.
                    boolean auraEditable = race.getClass().getMethod("getBaseAuraRange").getDeclaringClass()
                            == DefaultRace.class;
                    boolean magiculeEditable = race.getClass().getMethod("getBaseMagiculeRange").getDeclaringClass()
                            == DefaultRace.class;
                    var aura = tensura.getBaseAuraRange();
                    var magicule = tensura.getBaseMagiculeRange();
                    // putIfAbsent keeps the first values read, so later server builds do not
                    // replace the recorded originals.
                    if (authoritative) {
                        ORIGINAL_RANGES.putIfAbsent("race:" + id + "/aura_min", aura.getFirst());
                        ORIGINAL_RANGES.putIfAbsent("race:" + id + "/aura_max", aura.getSecond());
                        ORIGINAL_RANGES.putIfAbsent("race:" + id + "/magicule_min", magicule.getFirst());
                        ORIGINAL_RANGES.putIfAbsent("race:" + id + "/magicule_max", magicule.getSecond());
                    }
                    fields.add(numeric("aura_min", "tensura_framework_control.field.aura_min",
                            aura.getFirst(), "tensura_framework_control.unit.ep", auraEditable, 0D, 1_000_000_000D, false));
                    fields.add(numeric("aura_max", "tensura_framework_control.field.aura_max",
                            aura.getSecond(), "tensura_framework_control.unit.ep", auraEditable, 0D, 1_000_000_000D, false));
                    fields.add(numeric("magicule_min", "tensura_framework_control.field.magicule_min",
                            magicule.getFirst(), "tensura_framework_control.unit.ep", magiculeEditable, 0D, 1_000_000_000D, false));
                    fields.add(numeric("magicule_max", "tensura_framework_control.field.magicule_max",
                            magicule.getSecond(), "tensura_framework_control.unit.ep", magiculeEditable, 0D, 1_000_000_000D, false));
                } catch (RuntimeException | ReflectiveOperationException failure) {
                    // A failure here can leave only some of the four range fields, while the
                    // attribute fields already added stay in place.
                    FrameworkControl.warnOnce("race:" + id, failure);
                }
            }
            // The race's difficulty name is used as the category.
            rows.add(row("race", id, race.getName(), race.getDifficulty().name(), fields,
                    RelatedSkills.race(race, rules.raceSkillPolicy("race:" + id)),
                    RelatedSkills.raceOptions(race)));
        }
        // When several existence entries name the same entity, putIfAbsent keeps the first one the
        // registry yields.
        Map<ResourceLocation, EntityExistenceData> existence = new HashMap<>();
        if (registries != null) {
            registries.registry(TensuraCustomData.ENTITY_EXISTENCE).ifPresent(registry ->
                    registry.forEach(data -> existence.putIfAbsent(data.entity(), data)));
        }
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            // The player and any entity type without a default attribute supplier get no row.
            if (type == EntityType.PLAYER || !DefaultAttributes.hasSupplier(type)) {
                continue;
            }
            String id = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
            List<CatalogEntry.Field> fields = new ArrayList<>();
            EntityExistenceData data = existence.get(BuiltInRegistries.ENTITY_TYPE.getKey(type));
            // The minimum aura and magicule are added together as numbers before the dash is
            // appended, so 100 and 50 give 150 on the left. The maximums are summed in the
            // parentheses on the right.
            String baseline = data == null ? "contextual"
                    : data.minAura() + data.minMagicule() + "\u2013" + (data.maxAura() + data.maxMagicule());
            fields.add(new CatalogEntry.Field("base_ep", "tensura_framework_control.field.base_ep", baseline,
                    "tensura_framework_control.unit.ep", false, 0D, 0D, false));
            // The EP bonus field is added only on the server and defaults to 0 without a rule.
            if (authoritative) {
                fields.add(numeric("ep_bonus", "tensura_framework_control.field.ep_bonus",
                        rules.value("mob:" + id, "ep_bonus", 0D),
                        "tensura_framework_control.unit.ep", true, 0D, 1_000_000_000D, false));
            }
            rows.add(row("mob", id, type.getDescription(), type.getCategory().getName(), fields,
                    RelatedSkills.mob(data, rules.mobSkillPolicy("mob:" + id)),
                    RelatedSkills.mobOptions(data)));
        }
        // Sorting by key gives a stable order that does not depend on registry iteration, and
        // List.copyOf returns a list that cannot be modified.
        rows.sort(Comparator.comparing(CatalogEntry::key));
        return List.copyOf(rows);
    }

    /**
     * Uses strict mode, so any rule whose key has no catalog row is rejected.
     */
    public static void validate(Rules candidate, List<CatalogEntry> catalog) {
        validate(candidate, catalog, false);
    }

    /**
     * The race and mob skill validators run first. Any failure here stops validation with an
     * IllegalArgumentException.
     */
    public static void validate(Rules candidate, List<CatalogEntry> catalog, boolean allowInactiveEntries) {
        RaceSkillValidator.validate(candidate, catalog, allowInactiveEntries);
        MobSkillValidator.validate(candidate, catalog, allowInactiveEntries);
        Map<String, CatalogEntry> known = new HashMap<>();
        catalog.forEach(row -> known.put(row.key(), row));
        candidate.entries().forEach((key, values) -> {
            CatalogEntry row = known.get(key);
            // In lenient mode an unknown key is kept without being applied, but only if every
            // value in it is non-null and finite; it then logs one warning per key.
            if (row == null) {
                if (!allowInactiveEntries) {
                    throw new IllegalArgumentException("Unknown catalog entry: " + key);
                }
                if (values.values().stream().anyMatch(value -> value == null || !Double.isFinite(value))) {
                    throw new IllegalArgumentException("Non-finite inactive rule: " + key);
                }
                FrameworkControl.warnOnce("inactive-rule:" + key, new IllegalArgumentException(
                        "Not registered; retained without applying"));
                return;
            }
            // Each property must match a field key on the row, or the whole candidate is rejected.
            // The matching field then checks the value against its own rules.
            values.forEach((property, value) -> SkillEnergyCatalog.validate(row.fields().stream()
                    .filter(field -> field.key().equals(property)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown field: " + property)), value, allowInactiveEntries));
            // Runs for every known row, including skills and mobs. Rows without range fields
            // resolve both ends to 0, so the comparison passes for them.
            for (String kind : List.of("aura", "magicule")) {
                double min = effective(row, candidate, kind + "_min");
                double max = effective(row, candidate, kind + "_max");
                if (min > max) {
                    throw new IllegalArgumentException("Minimum exceeds maximum: " + kind);
                }
            }
        });
    }

    // Candidate rule first, then the recorded original range, then the value shown in the catalog.
    private static double effective(CatalogEntry row, Rules rules, String field) {
        // A candidate rule that sets only one end is still compared against the other end's
        // fallback, so setting aura_min to 500 with a recorded aura_max of 200 is rejected.
        Double value = rules.get(row.key(), field);
        if (value != null) {
            return value;
        }
        // Recorded ranges exist only after an authoritative build, so a client-built catalog skips
        // this step and uses the shown values.
        if (ORIGINAL_RANGES.containsKey(row.key() + "/" + field)) {
            return ORIGINAL_RANGES.get(row.key() + "/" + field);
        }
        // Parses the shown text back to a number and returns 0 when the row has no field with this
        // key.
        return row.fields().stream().filter(property -> property.key().equals(field))
                .mapToDouble(property -> Double.parseDouble(property.value())).findFirst().orElse(0D);
    }

}
