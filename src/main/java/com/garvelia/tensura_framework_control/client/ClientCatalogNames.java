/*
 * Resolves an entry's display name from the client's skill, race or entity-type registry by id,
 * and falls back to the name the server sent. A registry hit counts only when its text is
 * non-empty after normalization, and for skills and races only when its own registry name equals
 * the id.
 */
package com.garvelia.tensura_framework_control.client;

import com.garvelia.tensura_framework_control.catalog.CatalogEntry;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class ClientCatalogNames {
    private ClientCatalogNames() {
    }

    public static Component name(CatalogEntry entry) {
        var id = ResourceLocation.tryParse(entry.id());
        try {
            // An unparseable id skips every lookup and goes straight to the server name.
            Component name = id == null ? null : switch (entry.kind()) {
                case "skill" -> {
                    ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
                    yield skill != null && id.equals(skill.getRegistryName()) ? skill.getName() : null;
                }
                case "race" -> {
                    ManasRace race = RaceAPI.getRaceRegistry().get(id);
                    yield race != null && id.equals(race.getRegistryName()) ? race.getName() : null;
                }
                // containsKey is checked first because this registry's get returns a default
                // entry, not null, for unknown ids.
                case "mob" -> BuiltInRegistries.ENTITY_TYPE.containsKey(id)
                        ? BuiltInRegistries.ENTITY_TYPE.get(id).getDescription()
                        : null;
                default -> null;
            };
            if (name != null && !CatalogSearch.normalize(name.getString()).isEmpty()) return name;
        } catch (RuntimeException | LinkageError ignored) {
            // Fall back to the server-provided name when client registries are unavailable.
        }
        return serverName(entry);
    }

    public static Component serverName(CatalogEntry entry) {
        // For translated entries, name holds a translation key; otherwise it is literal text.
        return entry.translated() ? Component.translatable(entry.name()) : Component.literal(entry.name());
    }

    public static String serverAliases(CatalogEntry entry) {
        // Gives the resolved text followed by the raw name, so a search can match either the
        // localized name or its key.
        return serverName(entry).getString() + " " + entry.name();
    }
}
