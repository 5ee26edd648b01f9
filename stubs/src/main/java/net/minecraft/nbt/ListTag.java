// Stand-in for the host class net.minecraft.nbt.ListTag.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

/** An ordered list of tags. */
public class ListTag implements Tag {
    private final List<Tag> items = new ArrayList<>();

    public boolean add(Tag t) { return items.add(t); }
    public int size() { return items.size(); }
    public boolean isEmpty() { return items.isEmpty(); }

    /** The compound at i, or an empty one when there is none. */
    public CompoundTag getCompound(int i) {
        return i >= 0 && i < items.size() && items.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** The element type of this list (0 when empty). */
    byte elementType() { return items.isEmpty() ? 0 : items.get(0).getId(); }

    @Override
    public byte getId() { return TAG_LIST; }

    @Override
    public ListTag copy() {
        ListTag out = new ListTag();
        for (Tag t : items) out.add(t.copy());
        return out;
    }

    @Override
    public boolean equals(Object o) { return this == o || o instanceof ListTag l && items.equals(l.items); }

    @Override
    public int hashCode() { return items.hashCode(); }

    @Override
    public String toString() { return items.toString(); }
}
