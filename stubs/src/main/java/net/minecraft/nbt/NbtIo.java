// Stand-in for the host game: binary NBT reading and writing, plain or gzip-compressed.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        output.writeByte(Tag.TAG_COMPOUND);
        output.writeUTF("");
        tag.write(output);
    }

    public static CompoundTag read(DataInput input) throws IOException {
        if (input.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a compound");
        input.readUTF();
        return (CompoundTag) readPayload(Tag.TAG_COMPOUND, input, 0);
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (OutputStream out = new GZIPOutputStream(new BufferedOutputStream(Files.newOutputStream(file)))) {
            write(tag, new DataOutputStream(out));
        }
    }

    public static CompoundTag readCompressed(Path file) throws IOException {
        try (InputStream in = new GZIPInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            return read(new DataInputStream(in));
        }
    }

    private static Tag readPayload(int type, DataInput input, int depth) throws IOException {
        if (depth > 512) throw new IOException("NBT tag too deep");
        // Only byte, int, long, double, string, int-array, long-array, list and compound payloads
        // are read here; short, float and byte-array tags end in the IOException below, while the
        // game reads every tag type.
        switch (type) {
            case Tag.TAG_BYTE: return ByteTag.valueOf(input.readByte());
            case Tag.TAG_INT: return IntTag.valueOf(input.readInt());
            case Tag.TAG_LONG: return LongTag.valueOf(input.readLong());
            case Tag.TAG_DOUBLE: return DoubleTag.valueOf(input.readDouble());
            case Tag.TAG_STRING: return StringTag.valueOf(input.readUTF());
            case Tag.TAG_INT_ARRAY: {
                int[] values = new int[length(input)];
                for (int i = 0; i < values.length; i++) values[i] = input.readInt();
                return new IntArrayTag(values);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] values = new long[length(input)];
                for (int i = 0; i < values.length; i++) values[i] = input.readLong();
                return new LongArrayTag(values);
            }
            case Tag.TAG_LIST: {
                int elementType = input.readByte();
                int size = length(input);
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) list.add(readPayload(elementType, input, depth + 1));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (int next = input.readByte(); next != Tag.TAG_END; next = input.readByte()) {
                    String key = input.readUTF();
                    compound.put(key, readPayload(next, input, depth + 1));
                }
                return compound;
            }
            default: throw new IOException("Unsupported NBT type " + type);
        }
    }

    private static int length(DataInput input) throws IOException {
        int length = input.readInt();
        // Caps each array or list length at 1 << 24, which is 16777216; the game applies no such
        // fixed cap and limits reads by a byte quota instead.
        if (length < 0 || length > 1 << 24) throw new IOException("Bad NBT length " + length);
        return length;
    }
}
