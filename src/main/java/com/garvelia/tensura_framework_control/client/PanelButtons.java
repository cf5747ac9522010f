/*
 * Supplies a Button.Builder whose build returns a SolidButton, so buttons keep every builder
 * setting but draw themselves with the colours below.
 */
package com.garvelia.tensura_framework_control.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Buttons of the panel screens, painted in flat colours of their own so that resource packs that
 * reskin Minecraft's buttons leave the panel as it is.
 */
public final class PanelButtons {
    private static final int NORMAL = 0xFF2D3035, HIGHLIGHTED = 0xFF42464C, INACTIVE = 0xFF222428;

    private PanelButtons() {}

    public static Button.Builder builder(Component message, Button.OnPress onPress) {
        return new Button.Builder(message, onPress) {
            @Override
            public Button build() {
                return new SolidButton(this);
            }
        };
    }

    private static final class SolidButton extends Button {
        private SolidButton(Button.Builder builder) {
            super(builder);
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Inactive wins over hover or focus, so a disabled button never highlights.
            graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(),
                    !active ? INACTIVE : isHoveredOrFocused() ? HIGHLIGHTED : NORMAL);
            // Text is centred horizontally and placed as if 8 units tall, e.g. a 20-high button
            // draws it 6 below its top; disabled text is grey.
            graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(), getX() + getWidth() / 2,
                    getY() + (getHeight() - 8) / 2, active ? 0xFFFFFF : 0xA0A0A0);
        }
    }
}
