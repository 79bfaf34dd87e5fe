// Stand-in for the host game: a kind of data held on an item stack, with its NBT form.
package net.minecraft.core.component;

import java.util.function.Function;

import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public final class DataComponentType<T> {
    private final ResourceLocation id;
    private final Function<T, Tag> encoder;
    private final Function<Tag, T> decoder;

    public DataComponentType(ResourceLocation id, Function<T, Tag> encoder, Function<Tag, T> decoder) {
        this.id = id;
        this.encoder = encoder;
        this.decoder = decoder;
    }

    public ResourceLocation id() { return id; }
    public Tag encode(T value) { return encoder.apply(value); }
    /** Throws IllegalArgumentException for a tag of the wrong shape. */
    public T decode(Tag tag) { return decoder.apply(tag); }

    @Override public String toString() { return id.toString(); }
}
