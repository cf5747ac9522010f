/*
 * Matches panel rows on normalized text: the filter, the query and each row text pass through
 * normalize first, so case, compatibility forms and runs of whitespace make no difference.
 */
package com.garvelia.tensura_framework_control.client;

import java.text.Normalizer;
import java.util.Locale;

/** Matching of the panel's search and source boxes against catalog rows. */
public final class CatalogSearch {
    private CatalogSearch() {}

    /** Compatibility-folded, lower-case text with single spaces and no surrounding blanks. */
    public static String normalize(String text) {
        if (text == null) return "";
        // Compatibility forms fold first, then case, then blanks, e.g. "  Great\tSAGE " becomes
        // "great sage".
        return Normalizer.normalize(text, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT).strip().replaceAll("\\s+", " ");
    }

    /**
     * A row matches when the source filter is empty or names its source, and the query is empty,
     * is its exact id, or stands in its name, aliases, id, source or category.
     */
    public static boolean matches(String query, String sourceFilter, String displayName, String aliases, String id,
            String source, String category) {
        String filter = normalize(sourceFilter);
        // The source filter must equal the whole normalized source; a part of it does not match.
        if (!filter.isEmpty() && !filter.equals(normalize(source))) return false;
        String wanted = normalize(query);
        if (wanted.isEmpty() || wanted.equals(normalize(id))) return true;
        for (String text : new String[] {displayName, aliases, id, source, category})
            if (normalize(text).contains(wanted)) return true;
        return false;
    }
}
