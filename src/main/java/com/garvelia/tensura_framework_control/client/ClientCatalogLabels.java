/*
 * Builds client-side display text for catalog entries: field labels with mode names, category
 * names and a search alias string. Mode names come from a default skill instance, created once per
 * registered skill and cached by id. If the lookup throws, returns nothing, or gives text with no
 * translation, numbered fallback keys are used instead. Category names try the skill or race
 * enum's own name first, then a per-kind translation key, then the raw category text.
 */
package com.garvelia.tensura_framework_control.client;

import com.garvelia.tensura_framework_control.catalog.CatalogEntry;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;

public final class ClientCatalogLabels {
    /**
     * Pairs a skill with the default instance made from it, so the cached instance is reused only
     * while the registry returns that same skill object.
     */
    private record DetachedModes(ManasSkill skill, ManasSkillInstance instance) {
    }

    private static final Map<ResourceLocation, DetachedModes> DETACHED_MODES = new HashMap<>();

    private ClientCatalogLabels() {
    }

    public static Component fieldLabel(CatalogEntry entry, CatalogEntry.Field field) {
        return fieldLabel(field, mode -> modeName(entry, mode));
    }

    /**
     * Example: key "cd.2" yields mode 2, so the label becomes the named_mode translation of the
     * field label and modeNames.apply(2). Keys without a mode index keep the plain label.
     */
    static Component fieldLabel(CatalogEntry.Field field, IntFunction<Component> modeNames) {
        var label = Component.translatable(field.label());
        int mode = modeIndex(field.key());
        return mode < 0 ? label : Component.translatable("tensura_framework_control.field.named_mode", label, modeNames.apply(mode));
    }

    public static Component modeName(CatalogEntry entry, int mode) {
        // The number of "cd." fields picks the fallback wording: with exactly one, the unnamed
        // mode carries no number.
        int count = (int) entry.fields().stream().filter(field -> field.key().startsWith("cd.")).count();
        return resolveModeName(() -> {
            var id = ResourceLocation.tryParse(entry.id());
            if (!entry.kind().equals("skill") || id == null || mode < 0 || mode >= 128) return null;
            var registered = SkillAPI.getSkillRegistry().get(id);
            // Rejects a registry result whose own registry name differs from the requested id.
            if (!(registered instanceof TensuraSkill skill) || !id.equals(skill.getRegistryName())) return null;
            var cached = DETACHED_MODES.get(id);
            // Recreates the default instance when the registry now returns a different skill
            // object for this id.
            if (cached == null || cached.skill() != skill) {
                cached = new DetachedModes(skill, skill.createDefaultInstance());
                DETACHED_MODES.put(id, cached);
            }
            var detached = cached.instance();
            if (mode >= detached.getModes()) return null;
            return skill.getModeName(detached, mode);
        }, mode, count);
    }

    /**
     * Runtime and linkage errors from the provider are swallowed so labels still render. Example:
     * mode 0 with count 3 gives "unnamed" with argument 1, and with count 1 gives unnamed_single.
     */
    static Component resolveModeName(Supplier<Component> provider, int mode, int count) {
        try {
            var current = provider.get();
            if (available(current)) return current;
        } catch (RuntimeException | LinkageError ignored) {
        }
        return count == 1
                ? Component.translatable("tensura_framework_control.mode.unnamed_single")
                : Component.translatable("tensura_framework_control.mode.unnamed", mode + 1);
    }

    public static Component category(CatalogEntry entry) {
        try {
            MutableComponent nativeName = switch (entry.kind()) {
                // valueOf throws for an unknown category, and the catch below turns that into the
                // key fallback.
                case "skill" -> Skill.SkillType.valueOf(entry.category().toUpperCase(Locale.ROOT)).getName();
                case "race" -> ManasRace.Difficulty.valueOf(entry.category().toUpperCase(Locale.ROOT)).asText();
                default -> null;
            };
            if (available(nativeName)) return nativeName;
        } catch (RuntimeException | LinkageError ignored) {
        }
        // Example: kind "race" with category "Easy" gives key
        // tensura_framework_control.category.race.easy. If the current language lacks it, the raw
        // category text is shown.
        var key = "tensura_framework_control.category." + entry.kind() + "." + entry.category().toLowerCase(Locale.ROOT);
        return Language.getInstance().has(key) ? Component.translatable(key) : Component.literal(entry.category());
    }

    public static String searchAliases(CatalogEntry entry) {
        var aliases = new StringBuilder(ClientCatalogNames.serverAliases(entry)).append(' ').append(category(entry).getString());
        if (entry.kind().equals("skill")) {
            for (var field : entry.fields()) {
                // Only cooldown fields add mode names, so each mode is appended once.
                if (!field.key().startsWith("cd.")) continue;
                int mode = modeIndex(field.key());
                if (mode >= 0) aliases.append(' ').append(modeName(entry, mode).getString());
            }
        }
        return aliases.toString();
    }

    /**
     * Accepts "cd.N", "cd_context.N", and "energy_" keys containing a dot, where N follows the
     * last dot. Non-numeric N, or N outside 0..127, gives -1.
     */
    private static int modeIndex(String key) {
        var suffix = key.startsWith("cd.")
                ? key.substring(3)
                : key.startsWith("cd_context.")
                ? key.substring("cd_context.".length())
                : key.startsWith("energy_") && key.contains(".")
                ? key.substring(key.lastIndexOf('.') + 1)
                : null;
        if (suffix == null) return -1;
        try {
            int mode = Integer.parseInt(suffix);
            return mode >= 0 && mode < 128 ? mode : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Usable only if the text is non-empty after normalization and, when translatable, the
     * language has the key or a fallback is set, so raw keys are never shown as names.
     */
    private static boolean available(Component component) {
        if (component == null || CatalogSearch.normalize(component.getString()).isEmpty()) return false;
        return !(component.getContents() instanceof TranslatableContents translated)
                || Language.getInstance().has(translated.getKey()) || translated.getFallback() != null;
    }
}
