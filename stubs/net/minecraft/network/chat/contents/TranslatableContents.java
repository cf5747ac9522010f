// Stand-in for Minecraft's translatable contents (the engine is not served here): a language key,
// resolved through the active Language when read, with %s / %1$s arguments filled in.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class TranslatableContents implements ComponentContents {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() { return key; }
    public String getFallback() { return fallback; }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        for (FormattedText part : decompose()) {
            Optional<T> result = part.visit(consumer);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (FormattedText part : decompose()) {
            Optional<T> result = part.visit(consumer, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    /** The translated template split into literal pieces and arguments; a broken template reads as itself. */
    private List<FormattedText> decompose() {
        // The template is looked up and split again on every visit. Minecraft caches the split
        // parts and redoes them only when the active Language changes, though the text produced is
        // the same.
        String template = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        try {
            return split(template);
        } catch (IllegalArgumentException broken) {
            return List.of(FormattedText.of(template));
        }
    }

    private List<FormattedText> split(String template) {
        List<FormattedText> parts = new ArrayList<>();
        StringBuilder literal = new StringBuilder();
        int next = 0;
        for (int i = 0; i < template.length(); i++) {
            char c = template.charAt(i);
            if (c != '%') {
                literal.append(c);
                continue;
            }
            int at = i + 1;
            while (at < template.length() && Character.isDigit(template.charAt(at))) at++;
            int index;
            if (at > i + 1 && at < template.length() && template.charAt(at) == '$') {
                index = Integer.parseInt(template.substring(i + 1, at)) - 1;
                at++;
            } else {
                at = i + 1;
                index = -1;
            }
            char conversion = at < template.length() ? template.charAt(at) : 0;
            if (conversion == '%' && index < 0) {
                literal.append('%');
            } else if (conversion == 's') {
                if (!literal.isEmpty()) parts.add(FormattedText.of(literal.toString()));
                literal.setLength(0);
                parts.add(argument(index >= 0 ? index : next++));
            } else {
                throw new IllegalArgumentException("Unsupported format '" + template.substring(i, Math.min(template.length(), at + 1)) + "'");
            }
            i = at;
        }
        if (!literal.isEmpty()) parts.add(FormattedText.of(literal.toString()));
        return parts;
    }

    private FormattedText argument(int index) {
        if (index < 0 || index >= args.length) throw new IllegalArgumentException("Missing argument " + (index + 1));
        Object arg = args[index];
        return arg instanceof Component component ? component : FormattedText.of(String.valueOf(arg));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TranslatableContents contents && contents.key.equals(key)
                && Objects.equals(contents.fallback, fallback) && Arrays.equals(contents.args, args);
    }

    @Override
    public int hashCode() { return 31 * Objects.hash(key, fallback) + Arrays.hashCode(args); }

    @Override
    public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
