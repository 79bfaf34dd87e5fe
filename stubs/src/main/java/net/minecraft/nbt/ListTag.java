// Stand-in for the host game: an NBT list whose elements share one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type;

    /** The type of the elements; 0 while the list is empty. */
    public int getElementType() { return type; }

    @Override public Tag get(int index) { return list.get(index); }
    @Override public int size() { return list.size(); }

    @Override public void add(int index, Tag tag) {
        check(tag);
        list.add(index, tag);
    }

    @Override public Tag set(int index, Tag tag) {
        check(tag);
        return list.set(index, tag);
    }

    @Override public Tag remove(int index) {
        Tag removed = list.remove(index);
        if (list.isEmpty()) type = 0;
        return removed;
    }

    private void check(Tag tag) {
        if (tag.getId() == TAG_END) throw new UnsupportedOperationException("Can't add an end tag");
        if (!list.isEmpty() && tag.getId() != type)
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        type = tag.getId();
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    public String getString(int index) {
        if (index < 0 || index >= size()) return "";
        Tag tag = get(index);
        return tag.getId() == TAG_STRING ? tag.getAsString() : tag.toString();
    }

    public int getInt(int index) {
        return index >= 0 && index < size() && get(index) instanceof IntTag value ? value.getAsInt() : 0;
    }

    @Override public byte getId() { return TAG_LIST; }

    @Override public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : list) copy.add(tag.copy());
        return copy;
    }

    @Override public void write(DataOutput output) throws IOException {
        output.writeByte(list.isEmpty() ? 0 : type);
        output.writeInt(list.size());
        for (Tag tag : list) tag.write(output);
    }

    /**
     * Separates elements with a comma and a space, as Java lists do, while the game's text form
     * uses a bare comma.
     */
    @Override public String toString() { return list.toString(); }
    @Override public boolean equals(Object o) { return o instanceof ListTag other && list.equals(other.list); }
    @Override public int hashCode() { return list.hashCode(); }
}
