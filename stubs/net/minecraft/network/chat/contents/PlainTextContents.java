// Stand-in for Minecraft's literal text contents (the engine is not served here).
package net.minecraft.network.chat.contents;

import java.util.Optional;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public record PlainTextContents(String text) implements ComponentContents {
    /**
     * EMPTY here is an ordinary literal of "", so visiting it hands "" to the consumer and it
     * prints as literal{}, while Minecraft's EMPTY skips the consumer and prints as empty.
     */
    public static final PlainTextContents EMPTY = new PlainTextContents("");

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) { return consumer.accept(text); }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return consumer.accept(style, text);
    }

    @Override
    public String toString() { return "literal{" + text + "}"; }
}
