// Stand-in for Mojang's authlib property map (the library is not served here): properties grouped by name.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertyMap {
    private final Map<String, List<Property>> byName = new LinkedHashMap<>();

    public boolean put(String name, Property property) {
        return byName.computeIfAbsent(name, ignored -> new ArrayList<>()).add(property);
    }

    /** Adds every property of the other map; true when this map changed. */
    public boolean putAll(PropertyMap other) {
        boolean changed = false;
        for (Map.Entry<String, List<Property>> entry : other.byName.entrySet())
            for (Property property : List.copyOf(entry.getValue())) changed |= put(entry.getKey(), property);
        return changed;
    }
}
