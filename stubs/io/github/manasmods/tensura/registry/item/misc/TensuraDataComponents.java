// Stand-in for the host mod's item data components (the mod is not served here).
package io.github.manasmods.tensura.registry.item.misc;

import java.util.function.Supplier;
import net.minecraft.core.component.DataComponentType;

public final class TensuraDataComponents {
    /** EP an item still holds for paying energy costs. */
    public static final Supplier<DataComponentType<Double>> EP_DURABILITY = constant(DataComponentType.<Double>builder().build());

    private TensuraDataComponents() {}

    private static <T> Supplier<T> constant(T value) {
        return () -> value;
    }
}
