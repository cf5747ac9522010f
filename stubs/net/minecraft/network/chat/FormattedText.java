// Stand-in for Minecraft's formatted text (the engine is not served here): text that can be walked piece
// by piece with the style of each piece.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    /** Walks the text pieces in order; stops at the first piece for which the consumer returns a value. */
    <T> Optional<T> visit(ContentConsumer<T> consumer);

    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    default String getString() {
        StringBuilder text = new StringBuilder();
        visit(piece -> {
            text.append(piece);
            return Optional.empty();
        });
        return text.toString();
    }

    static FormattedText of(String text) { return of(text, Style.EMPTY); }

    static FormattedText of(String text, Style pieceStyle) {
        return new FormattedText() {
            @Override public <T> Optional<T> visit(ContentConsumer<T> consumer) { return consumer.accept(text); }

            @Override
            public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) {
                return consumer.accept(pieceStyle.applyTo(style), text);
            }
        };
    }

    interface ContentConsumer<T> {
        Optional<T> accept(String text);
    }

    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
