// Stand-in for Minecraft's pack repository (the engine is not served here): the packs its sources offer
// (re-read by reload()) and the selected ones, in selection order.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PackRepository {
    private final List<RepositorySource> sources;
    private Map<String, Pack> available = Map.of();
    private final List<String> selected = new ArrayList<>();

    public PackRepository(RepositorySource... sources) {
        this.sources = List.of(sources);
        reload();
    }

    /** Re-reads the available packs; selected packs that disappeared are deselected. */
    public void reload() {
        Map<String, Pack> found = new LinkedHashMap<>();
        for (RepositorySource source : sources) source.loadPacks(pack -> found.putIfAbsent(pack.getId(), pack));
        available = found;
        selected.retainAll(found.keySet());
    }

    /** Selects the given packs that are available, in the given order. */
    public void setSelected(Collection<String> ids) {
        selected.clear();
        for (String id : ids) if (available.containsKey(id) && !selected.contains(id)) selected.add(id);
    }

    public Collection<String> getSelectedIds() { return List.copyOf(selected); }

    public boolean isAvailable(String id) { return available.containsKey(id); }
}
