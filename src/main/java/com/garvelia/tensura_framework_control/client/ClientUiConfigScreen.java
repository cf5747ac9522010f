/*
 * Screen for one client preference: whether the mod's keybinding is enabled. The toggle edits only
 * a draft. Save writes the draft through FrameworkControlClient and returns to the parent screen,
 * while Cancel returns without writing. Save stays inactive while the draft equals the stored
 * value, and a failed write keeps the screen open with an error message.
 */
package com.garvelia.tensura_framework_control.client;

import com.garvelia.tensura_framework_control.FrameworkControl;

import java.io.IOException;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ClientUiConfigScreen extends IndependentPanelScreen {
    private final Screen parent;
    /**
     * Read from the stored setting once, at construction, so rebuilding the widgets on resize
     * keeps the user's unsaved choice.
     */
    private boolean draftEnabled;
    private Button keybinding, save, cancel;
    private Component status = Component.empty();

    public ClientUiConfigScreen(Screen parent) {
        super(Component.translatable("tensura_framework_control.config.title"));
        this.parent = parent;
        this.draftEnabled = FrameworkControlClient.keybindingEnabled();
    }

    @Override
    protected void initPanel() {
        // Widgets are at most 360 wide and at least 1. The footer row sits 40 above the bottom but
        // never above y 140.
        int contentWidth = Math.min(360, Math.max(1, width - 32));
        int left = (width - contentWidth) / 2;
        int footer = Math.max(140, height - 40);
        // The toggle moves up to y 88 on windows under 220 tall. Its callback uses the save field
        // assigned below, which works because clicks only arrive after initPanel has finished.
        keybinding = addRenderableWidget(PanelButtons.builder(shortcutLabel(), button -> {
            draftEnabled = !draftEnabled;
            keybinding.setMessage(shortcutLabel());
            save.active = draftEnabled != FrameworkControlClient.keybindingEnabled();
            // Any earlier save failure message is cleared once the draft changes.
            status = Component.empty();
        }).bounds(left, height < 220 ? 88 : 112, contentWidth, 24).build());
        // Example: contentWidth 360 gives halfWidth 176 for Save and 176 for Cancel with an
        // 8-pixel gap; any odd pixel goes to Cancel.
        int halfWidth = (contentWidth - 8) / 2;
        save = addRenderableWidget(PanelButtons.builder(Component.translatable("tensura_framework_control.save"), button -> save())
                .bounds(left, footer, halfWidth, 24).build());
        save.active = draftEnabled != FrameworkControlClient.keybindingEnabled();
        cancel = addRenderableWidget(PanelButtons.builder(Component.translatable("tensura_framework_control.config.cancel"), button -> onClose())
                .bounds(left + halfWidth + 8, footer, contentWidth - halfWidth - 8, 24).build());
    }

    private Component shortcutLabel() {
        return Component.translatable("tensura_framework_control.config.keybinding",
                Component.translatable(draftEnabled ? "tensura_framework_control.keybind.enabled" : "tensura_framework_control.keybind.disabled"));
    }

    private void save() {
        try {
            FrameworkControlClient.setKeybindingEnabled(draftEnabled);
            // Reached only when the write did not throw; on IOException the screen stays open and
            // shows the status text.
            onClose();
        } catch (IOException failure) {
            FrameworkControl.LOG.warn("Could not save client UI preferences", failure);
            status = Component.translatable("tensura_framework_control.config.save_failure");
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // Paints a flat fill over the whole screen in place of the default background.
        graphics.fill(0, 0, width, height, 0xF0181B20);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.render(graphics, mouseX, mouseY, delta);
        graphics.drawCenteredString(font, title, width / 2, 22, 0xFFFFFF);
        graphics.drawCenteredString(font, Component.literal("Tensura Framework Control"), width / 2, 40, 0xAAAAAA);
        int contentWidth = Math.min(440, Math.max(1, width - 32));
        int top = 64;
        for (var line : font.split(Component.translatable("tensura_framework_control.config.description"), contentWidth)) {
            graphics.drawString(font, line, (width - contentWidth) / 2, top, 0xD0D0D0, false);
            top += 10;
        }
        if (!status.getString().isEmpty()) {
            var lines = font.split(status, contentWidth);
            // Places the status just above the Save row, but never above y 148 or height minus 70,
            // and never over the toggle. Example: height 240, one line, Save at 200 gives min(170,
            // 184) = 170, then max(138, 170) = 170.
            int y = Math.max(keybinding.getY() + keybinding.getHeight() + 2,
                    Math.min(Math.max(148, height - 70), save.getY() - lines.size() * 10 - 6));
            for (var line : lines) {
                graphics.drawString(font, line, (width - contentWidth) / 2, y, 0xFF7777, false);
                y += 10;
            }
        }
    }
}
