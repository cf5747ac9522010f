// Stand-in for Minecraft's chat component (the engine is not served here): own contents, a style and
// sibling components appended after it.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends FormattedText {
    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    @Override
    default <T> Optional<T> visit(ContentConsumer<T> consumer) {
        Optional<T> result = getContents().visit(consumer);
        for (int i = 0; result.isEmpty() && i < getSiblings().size(); i++) result = getSiblings().get(i).visit(consumer);
        return result;
    }

    @Override
    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) {
        Style own = getStyle().applyTo(style);
        Optional<T> result = getContents().visit(consumer, own);
        for (int i = 0; result.isEmpty() && i < getSiblings().size(); i++)
            result = getSiblings().get(i).visit(consumer, own);
        return result;
    }

    /** The same contents and style with a copy of the sibling list. */
    default MutableComponent copy() {
        return new MutableComponent(getContents(), new ArrayList<>(getSiblings()), getStyle());
    }

    static MutableComponent empty() { return MutableComponent.create(PlainTextContents.EMPTY); }

    static MutableComponent literal(String text) { return MutableComponent.create(new PlainTextContents(text)); }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, new Object[0]));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }
}
