// Stand-in for the host class net.minecraft.core.HolderLookup.
package net.minecraft.core;

/** Access to registries while reading or writing saved data. */
public interface HolderLookup {
    interface Provider {}
}
