/*
 * Reads the render dispatcher's private shadow flag so code can check whether entity shadows are
 * currently enabled.
 */
package com.garvelia.tensura_framework_control.mixin;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EntityRenderDispatcher.class)
public interface PreviewRenderStateAccess {
    @Accessor("shouldRenderShadow")
    boolean frameworkControl$renderShadow();
}
