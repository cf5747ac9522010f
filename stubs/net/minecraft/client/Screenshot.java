// Stand-in for Minecraft's screenshot writer (the game is not served here).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/** Nothing is rendered, so no file is written; the callback still gets a message at once. */
public class Screenshot {
    private Screenshot() {
    }

    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> callback) {
        callback.accept(Component.literal("Screenshot not written (no renderer): " + name));
    }
}
