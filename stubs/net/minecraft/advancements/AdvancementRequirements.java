// Stand-in for Minecraft's advancement requirements (the engine is not served here): groups of criterion
// names; the advancement is done when every group has at least one obtained criterion.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public record AdvancementRequirements(List<List<String>> requirements) {
    public static final AdvancementRequirements EMPTY = new AdvancementRequirements(List.of());

    public AdvancementRequirements {
        requirements = requirements.stream().map(List::copyOf).toList();
    }

    public boolean test(Predicate<String> obtained) {
        return requirements.stream().allMatch(group -> group.stream().anyMatch(obtained));
    }

    public Set<String> names() {
        Set<String> names = new LinkedHashSet<>();
        requirements.forEach(names::addAll);
        return names;
    }

    public boolean isEmpty() { return requirements.isEmpty(); }
}
