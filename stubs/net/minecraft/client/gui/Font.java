// Stand-in for Minecraft's text renderer (the game is not served here).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.FormattedCharSink;

/**
 * Measures text with a fixed table instead of glyph data: a space is 4 units, a code point from
 * U+2E80 up (CJK and full-width forms) 9, a control character 0, any other character 6. Lines are
 * 9 units high. Nothing is drawn.
 */
public class Font {
    public final int lineHeight = 9;

    public Font() {
    }

    public int width(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            width += charWidth(codePoint);
            i += Character.charCount(codePoint);
        }
        return width;
    }

    public int width(FormattedText text) {
        return width(plain(text));
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    /** The longest start of the text that is at most maxWidth wide. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return text.substring(0, fit(text, 0, maxWidth));
    }

    /**
     * Word-wraps the text to maxWidth: lines break at newlines, then at the last space that fits
     * (the space is dropped), else inside a word; every line holds at least one character.
     */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : plain(text).split("\n", -1)) {
            int start = 0;
            do {
                if (width(paragraph.substring(start)) <= maxWidth) {
                    lines.add(new Line(paragraph.substring(start)));
                    break;
                }
                int end = Math.max(fit(paragraph, start, maxWidth),
                        start + Character.charCount(paragraph.codePointAt(start)));
                int space = paragraph.lastIndexOf(' ', end);
                if (space > start) {
                    lines.add(new Line(paragraph.substring(start, space)));
                    start = space + 1;
                } else {
                    lines.add(new Line(paragraph.substring(start, end)));
                    start = end;
                }
            } while (start < paragraph.length());
        }
        return lines;
    }

    /** End index of the longest run from start that is at most maxWidth wide. */
    private int fit(String text, int start, int maxWidth) {
        int width = 0;
        int i = start;
        while (i < text.length()) {
            int codePoint = text.codePointAt(i);
            width += charWidth(codePoint);
            if (width > maxWidth) break;
            i += Character.charCount(codePoint);
        }
        return i;
    }

    private static int charWidth(int codePoint) {
        if (codePoint == ' ') return 4;
        if (Character.isISOControl(codePoint)) return 0;
        return codePoint >= 0x2E80 ? 9 : 6;
    }

    private static String plain(FormattedText text) {
        return text.getString();
    }

    private static String plain(FormattedCharSequence text) {
        StringBuilder builder = new StringBuilder();
        text.accept((position, style, codePoint) -> {
            builder.appendCodePoint(codePoint);
            return true;
        });
        return builder.toString();
    }

    /** One line from split(), unstyled; toString() gives its text. */
    private record Line(String text) implements FormattedCharSequence {
        @Override
        public boolean accept(FormattedCharSink sink) {
            return FormattedCharSequence.forward(text, Style.EMPTY).accept(sink);
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
