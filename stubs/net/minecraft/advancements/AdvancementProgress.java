// Stand-in for Minecraft's advancement progress (the engine is not served here): when each criterion was
// obtained. CODEC writes {"criteria": {name: ISO instant}, "done": boolean} and reads it back; the
// requirements are attached afterwards with update(...).
package net.minecraft.advancements;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

public class AdvancementProgress {
    public static final Codec<AdvancementProgress> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, AdvancementProgress progress) {
            Map<T, T> criteria = new LinkedHashMap<>();
            progress.obtained.forEach((name, when) -> criteria.put(ops.createString(name), ops.createString(when.toString())));
            Map<T, T> root = new LinkedHashMap<>();
            root.put(ops.createString("criteria"), ops.createMap(criteria));
            root.put(ops.createString("done"), ops.createBoolean(progress.isDone()));
            return DataResult.success(ops.createMap(root));
        }

        @Override
        public <T> DataResult<AdvancementProgress> parse(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).flatMap(entries -> {
                AdvancementProgress progress = new AdvancementProgress();
                for (Pair<T, T> entry : (Iterable<Pair<T, T>>) entries::iterator) {
                    if (!"criteria".equals(ops.getStringValue(entry.getFirst()).result().orElse(null))) continue;
                    DataResult<Stream<Pair<T, T>>> criteria = ops.getMapValues(entry.getSecond());
                    if (criteria.isError()) return DataResult.error(() -> "Invalid criteria: " + entry.getSecond());
                    for (Pair<T, T> criterion : (Iterable<Pair<T, T>>) criteria.getOrThrow()::iterator) {
                        String name = ops.getStringValue(criterion.getFirst()).result().orElse(null);
                        String when = ops.getStringValue(criterion.getSecond()).result().orElse(null);
                        if (name == null || when == null) return DataResult.error(() -> "Invalid criterion: " + criterion);
                        try {
                            progress.obtained.put(name, Instant.parse(when));
                        } catch (DateTimeParseException broken) {
                            return DataResult.error(() -> "Invalid time for criterion " + name + ": " + when);
                        }
                    }
                }
                return DataResult.success(progress);
            });
        }
    };

    /**
     * Only criteria that have been obtained are kept here, each mapped to its instant. Minecraft
     * keeps a CriterionProgress for every required criterion, whether obtained or not.
     */
    private final Map<String, Instant> obtained = new TreeMap<>();
    private AdvancementRequirements requirements = AdvancementRequirements.EMPTY;

    /** Attaches the requirements; criteria they do not name are dropped. */
    public void update(AdvancementRequirements requirements) {
        this.requirements = requirements;
        obtained.keySet().retainAll(requirements.names());
    }

    public boolean isDone() { return !requirements.isEmpty() && requirements.test(obtained::containsKey); }

    @Override
    public String toString() { return "AdvancementProgress{criteria=" + obtained + ", requirements=" + requirements + "}"; }
}
