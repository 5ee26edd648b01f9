// Stand-in for the host enum net.minecraft.client.gui.narration.NarratedElementType.
package net.minecraft.client.gui.narration;

/** Kinds of narrated text. */
public enum NarratedElementType {
    TITLE, POSITION, HINT, USAGE
}
