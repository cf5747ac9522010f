// Stand-in for Minecraft's single-line text field (the game is not served here).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A text field that really edits its value: typed characters are inserted at the cursor,
 * Backspace/Delete remove one character, arrows/Home/End move the cursor. Typing and keys work
 * only while the box is visible, focused and editable. The responder runs on every change of the
 * value. The hint and the text colour are only drawn, so they are not kept.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean editable = true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    /** Replaces the value, cut to the maximum length, and puts the cursor at its end. */
    public void setValue(String text) {
        String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
        change(next, next.length());
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            change(value.substring(0, maxLength), Math.min(cursor, maxLength));
        }
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setHint(Component hint) {
    }

    public void setTextColor(int color) {
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /** Inserts at the cursor whatever of the text is allowed and still fits the maximum length. */
    public void insertText(String text) {
        StringBuilder allowed = new StringBuilder();
        text.chars().filter(c -> isAllowed((char) c)).forEach(c -> allowed.append((char) c));
        int room = Math.max(0, maxLength - value.length());
        String inserted = allowed.length() > room ? allowed.substring(0, room) : allowed.toString();
        if (inserted.isEmpty()) return;
        int at = Math.min(cursor, value.length());
        change(value.substring(0, at) + inserted + value.substring(at), at + inserted.length());
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        if (!canConsumeInput() || !isAllowed(character)) return false;
        insertText(String.valueOf(character));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // GLFW key codes.
        switch (key) {
            case 259 -> { // Backspace
                if (cursor > 0) change(value.substring(0, cursor - 1) + value.substring(cursor), cursor - 1);
            }
            case 261 -> { // Delete
                if (cursor < value.length()) change(value.substring(0, cursor) + value.substring(cursor + 1), cursor);
            }
            case 263 -> cursor = Math.max(0, cursor - 1); // Left
            case 262 -> cursor = Math.min(value.length(), cursor + 1); // Right
            case 268 -> cursor = 0; // Home
            case 269 -> cursor = value.length(); // End
            default -> {
                return false;
            }
        }
        return true;
    }

    /** A click puts the cursor at the character under the pointer (text starts 4 units in). */
    @Override
    public void onClick(double mouseX, double mouseY) {
        int offset = (int) Math.floor(mouseX) - getX() - 4;
        cursor = font.plainSubstrByWidth(value, Math.max(0, offset)).length();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    private boolean canConsumeInput() {
        return visible && isFocused() && editable;
    }

    /** Control characters, DEL and the formatting sign are refused. */
    private static boolean isAllowed(char character) {
        return character >= ' ' && character != 127 && character != ChatFormatting.PREFIX_CODE;
    }

    /** Sets value and cursor, then tells the responder if the value changed. */
    private void change(String next, int nextCursor) {
        // The responder is told only when the text differs, unlike the game, which calls it after
        // every setValue even with the same text.
        boolean changed = !next.equals(value);
        value = next;
        cursor = nextCursor;
        if (changed && responder != null) responder.accept(next);
    }
}
