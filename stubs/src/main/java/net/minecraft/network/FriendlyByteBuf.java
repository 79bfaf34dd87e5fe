// Stand-in for the host game: typed reads and writes over a netty byte buffer.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public int readableBytes() { return source.readableBytes(); }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & -128) != 0) {
            source.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte next = source.readByte();
            value |= (next & 127) << shift;
            if ((next & 128) == 0) return value;
        }
    }

    public FriendlyByteBuf writeUtf(String value) { return writeUtf(value, 32767); }

    /** Strings longer than maxLength characters are refused on both sides. */
    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        // Failures throw IllegalStateException in this stub, where the game's buffer throws
        // netty's EncoderException.
        if (value.length() > maxLength)
            throw new IllegalStateException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public String readUtf() { return readUtf(32767); }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        // Failures throw IllegalStateException in this stub, where the game's buffer throws
        // netty's DecoderException.
        if (length < 0 || length > maxLength * 3)
            throw new IllegalStateException("The received encoded string buffer length is not allowed: " + length);
        if (length > source.readableBytes()) throw new IllegalStateException("Not enough bytes for a string");
        String value = source.toString(source.readerIndex(), length, StandardCharsets.UTF_8);
        source.skipBytes(length);
        if (value.length() > maxLength)
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        return value;
    }

    public FriendlyByteBuf writeUUID(UUID value) {
        source.writeLong(value.getMostSignificantBits());
        source.writeLong(value.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() { return new UUID(source.readLong(), source.readLong()); }

    public FriendlyByteBuf writeEnum(Enum<?> value) { return writeVarInt(value.ordinal()); }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        int ordinal = readVarInt();
        T[] values = type.getEnumConstants();
        // A bad ordinal throws IllegalStateException in this stub. The game's readEnum indexes the
        // constants directly, so there it fails with ArrayIndexOutOfBoundsException.
        if (ordinal < 0 || ordinal >= values.length) throw new IllegalStateException("Bad ordinal " + ordinal + " for " + type);
        return values[ordinal];
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        source.writeLong(pos.asLong());
        return this;
    }

    public BlockPos readBlockPos() { return BlockPos.of(source.readLong()); }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeUtf(id.toString()); }

    public ResourceLocation readResourceLocation() { return ResourceLocation.parse(readUtf()); }

    /** A null tag is one end byte. */
    public FriendlyByteBuf writeNbt(CompoundTag tag) {
        try {
            if (tag == null) source.writeByte(0);
            else NbtIo.write(tag, new DataOutputStream(new ByteBufOutputStream(source)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    public CompoundTag readNbt() {
        if (source.getByte(source.readerIndex()) == 0) {
            source.skipBytes(1);
            return null;
        }
        try {
            // No size quota is passed to the NBT read, unlike the game's readNbt, which caps how
            // large a tag it accepts.
            return NbtIo.read(new DataInputStream(new ByteBufInputStream(source)));
        } catch (IOException e) {
            throw new IllegalStateException("Bad NBT", e);
        }
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength) throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeBoolean(boolean value) { source.writeBoolean(value); return this; }
    public boolean readBoolean() { return source.readBoolean(); }
    public FriendlyByteBuf writeByte(int value) { source.writeByte(value); return this; }
    public byte readByte() { return source.readByte(); }
    public FriendlyByteBuf writeInt(int value) { source.writeInt(value); return this; }
    public int readInt() { return source.readInt(); }
    public FriendlyByteBuf writeLong(long value) { source.writeLong(value); return this; }
    public long readLong() { return source.readLong(); }
    public FriendlyByteBuf writeDouble(double value) { source.writeDouble(value); return this; }
    public double readDouble() { return source.readDouble(); }
}
