// Stand-in for the host class net.minecraft.nbt.Tag.
package net.minecraft.nbt;

/** A node of the named binary tree data: a compound or a list (scalars live inside compounds). */
public interface Tag {
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;

    byte getId();

    Tag copy();
}
