/*
 * Converts the panel's view model to and from a JSON document with Gson. The compact constructor
 * runs on direct construction and requires non-null rules and an immutable copy of the catalog.
 */
package com.garvelia.tensura_framework_control.network;

import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.rule.Rules;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;
import java.util.Objects;

/** What the panel shows: the rules, whether this player may edit them, and the catalog. */
public record PanelSnapshot(Rules rules, boolean canEdit, List<CatalogEntry> catalog) {
    private static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create();

    public PanelSnapshot {
        Objects.requireNonNull(rules, "rules");
        // List.copyOf throws on a null catalog or a null element and returns an immutable list.
        catalog = List.copyOf(catalog);
    }

    public static String encode(PanelSnapshot snapshot) {
        return JSON.toJson(snapshot);
    }

    /** Throws for a document that is not a whole snapshot. */
    public static PanelSnapshot decode(String document) {
        PanelSnapshot snapshot = JSON.fromJson(document, PanelSnapshot.class);
        // Gson's fromJson returns null for an empty document, and that case is refused here.
        if (snapshot == null) throw new IllegalArgumentException("Empty snapshot");
        return snapshot;
    }
}
