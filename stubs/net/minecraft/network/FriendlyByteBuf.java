// Stand-in for Minecraft's packet buffer (the engine is not served here; no netty): a growable byte
// array with separate write and read positions. Strings are a VarInt byte length plus UTF-8 bytes.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FriendlyByteBuf {
    private byte[] bytes;
    private int writerIndex;
    private int readerIndex;

    public FriendlyByteBuf() {
        this.bytes = new byte[64];
    }

    /** A buffer holding the given bytes, ready to be read. */
    public FriendlyByteBuf(byte[] contents) {
        this.bytes = contents.clone();
        this.writerIndex = contents.length;
    }

    protected FriendlyByteBuf(FriendlyByteBuf source) {
        // Drains the source's readable bytes into a copy; Minecraft's wrapping constructor shares
        // the source buffer and leaves its read position alone.
        this(source.readBytes(source.readableBytes()));
    }

    public int readableBytes() { return writerIndex - readerIndex; }

    public FriendlyByteBuf writeByte(int value) {
        ensureWritable(1);
        bytes[writerIndex++] = (byte) value;
        return this;
    }

    public byte readByte() {
        ensureReadable(1);
        return bytes[readerIndex++];
    }

    public FriendlyByteBuf writeBytes(byte[] source) {
        ensureWritable(source.length);
        System.arraycopy(source, 0, bytes, writerIndex, source.length);
        writerIndex += source.length;
        return this;
    }

    public byte[] readBytes(int length) {
        ensureReadable(length);
        byte[] result = Arrays.copyOfRange(bytes, readerIndex, readerIndex + length);
        readerIndex += length;
        return result;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte part = readByte();
            value |= (part & 0x7F) << shift;
            if ((part & 0x80) == 0) return value;
        }
    }

    /** Throws when the text is longer than maxLength characters. */
    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        // Throws IllegalArgumentException, where Minecraft throws netty's EncoderException.
        if (text.length() > maxLength)
            throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] encoded = text.getBytes(StandardCharsets.UTF_8);
        if (encoded.length > maxLength * 3L)
            throw new IllegalArgumentException("String too big (was " + encoded.length + " bytes encoded, max " + maxLength * 3L + ")");
        writeVarInt(encoded.length);
        return writeBytes(encoded);
    }

    /** Throws when the stored text is longer than maxLength characters. */
    public String readUtf(int maxLength) {
        int length = readVarInt();
        // Throws IllegalStateException, where Minecraft throws netty's DecoderException.
        if (length < 0 || length > maxLength * 3L)
            throw new IllegalStateException("The received encoded string buffer length is not allowed (" + length + ", max " + maxLength * 3L + ")");
        String text = new String(readBytes(length), StandardCharsets.UTF_8);
        if (text.length() > maxLength)
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        return text;
    }

    private void ensureWritable(int count) {
        if (writerIndex + count > bytes.length) bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, writerIndex + count));
    }

    private void ensureReadable(int count) {
        if (count < 0 || readableBytes() < count)
            throw new IndexOutOfBoundsException("Tried to read " + count + " bytes with " + readableBytes() + " readable");
    }
}
