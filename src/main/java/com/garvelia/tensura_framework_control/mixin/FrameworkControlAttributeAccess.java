/*
 * Writes an attribute instance's base value directly and calls its private setDirty; the raw field
 * write does not mark the instance dirty, so callers do that themselves.
 */
package com.garvelia.tensura_framework_control.mixin;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(AttributeInstance.class)
public interface FrameworkControlAttributeAccess {
    @Accessor("baseValue") void frameworkControl$base(double value);
    @Invoker("setDirty") void frameworkControl$dirty();
}
