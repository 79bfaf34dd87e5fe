// Stand-in for the host game: a stack's free-form NBT, copied in and out.
package net.minecraft.world.item.component;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }

    /** Applies the change to a copy and sets it on the stack; an empty result removes the component. */
    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> updater) {
        CompoundTag copy = stack.getOrDefault(type, EMPTY).copyTag();
        updater.accept(copy);
        if (copy.isEmpty()) stack.remove(type);
        else stack.set(type, new CustomData(copy));
    }

    public CompoundTag copyTag() { return tag.copy(); }
    /** The tag itself, not to be changed. */
    public CompoundTag getUnsafe() { return tag; }
    public boolean isEmpty() { return tag.isEmpty(); }
    public boolean contains(String key) { return tag.contains(key); }

    @Override public boolean equals(Object o) { return o instanceof CustomData other && tag.equals(other.tag); }
    @Override public int hashCode() { return tag.hashCode(); }
    @Override public String toString() { return tag.toString(); }
}
