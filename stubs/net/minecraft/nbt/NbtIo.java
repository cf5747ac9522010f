// Stand-in for Minecraft's NBT file io (the engine is not served here). Our own format: gzip of a
// compact binary form (tag id, then its payload; strings as an int length and UTF-8 bytes); it
// round-trips every tag type the stand-ins have.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private static final int MAX_DEPTH = 512;

    private NbtIo() {}

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        // Creates missing parent folders and opens the file without sync options; Minecraft's
        // writeCompressed opens it with SYNC and does not create folders, so it fails when the
        // folder is absent.
        if (path.getParent() != null) Files.createDirectories(path.getParent());
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(path))))) {
            write(tag, out);
        }
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(path))))) {
            return read(in, accounter);
        }
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        writePayload(tag, out);
    }

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte id = in.readByte();
        if (id != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a compound tag, found type " + id);
        return (CompoundTag) readPayload(id, in, accounter, 0);
    }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        switch (tag) {
            case CompoundTag compound -> {
                for (String key : compound.getAllKeys()) {
                    Tag child = compound.get(key);
                    out.writeByte(child.getId());
                    writeString(key, out);
                    writePayload(child, out);
                }
                out.writeByte(Tag.TAG_END);
            }
            case ListTag list -> {
                out.writeInt(list.size());
                for (Tag child : list) {
                    out.writeByte(child.getId());
                    writePayload(child, out);
                }
            }
            case ValueTag value -> {
                switch (value.value()) {
                    case Byte number -> out.writeByte(number);
                    case Integer number -> out.writeInt(number);
                    case Long number -> out.writeLong(number);
                    case Float number -> out.writeFloat(number);
                    case Double number -> out.writeDouble(number);
                    case String text -> writeString(text, out);
                    case int[] array -> {
                        out.writeInt(array.length);
                        for (int element : array) out.writeInt(element);
                    }
                    default -> throw new IOException("Cannot write NBT value " + value.value().getClass());
                }
            }
            default -> throw new IOException("Cannot write NBT tag " + tag.getClass());
        }
    }

    /**
     * Charges only raw payload bytes to the accounter; Minecraft also charges fixed overheads for
     * each tag and entry, so the same quota admits more data here.
     */
    private static Tag readPayload(byte id, DataInput in, NbtAccounter accounter, int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("NBT tag is nested deeper than " + MAX_DEPTH);
        switch (id) {
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                for (byte childId = in.readByte(); childId != Tag.TAG_END; childId = in.readByte()) {
                    String key = readString(in, accounter);
                    compound.put(key, readPayload(childId, in, accounter, depth + 1));
                }
                return compound;
            }
            case Tag.TAG_LIST -> {
                int size = in.readInt();
                accountArray(accounter, size, 1);
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) list.add(readPayload(in.readByte(), in, accounter, depth + 1));
                return list;
            }
            case Tag.TAG_BYTE -> { accounter.accountBytes(1); return new ValueTag(id, in.readByte()); }
            case Tag.TAG_INT -> { accounter.accountBytes(4); return new ValueTag(id, in.readInt()); }
            case Tag.TAG_LONG -> { accounter.accountBytes(8); return new ValueTag(id, in.readLong()); }
            case Tag.TAG_FLOAT -> { accounter.accountBytes(4); return new ValueTag(id, in.readFloat()); }
            case Tag.TAG_DOUBLE -> { accounter.accountBytes(8); return new ValueTag(id, in.readDouble()); }
            case Tag.TAG_STRING -> { return new ValueTag(id, readString(in, accounter)); }
            case Tag.TAG_INT_ARRAY -> {
                int length = in.readInt();
                accountArray(accounter, length, 4);
                int[] array = new int[length];
                for (int i = 0; i < length; i++) array[i] = in.readInt();
                return new ValueTag(id, array);
            }
            default -> throw new IOException("Unknown NBT tag type " + id);
        }
    }

    private static void accountArray(NbtAccounter accounter, int length, int elementBytes) throws IOException {
        if (length < 0) throw new IOException("Negative NBT length " + length);
        accounter.accountBytes((long) length * elementBytes);
    }

    private static void writeString(String text, DataOutput out) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInput in, NbtAccounter accounter) throws IOException {
        int length = in.readInt();
        accountArray(accounter, length, 1);
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
