// Stand-in for the host interface net.minecraft.client.gui.narration.NarrationElementOutput.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Collects what a widget says to the screen reader. */
public interface NarrationElementOutput {
    void add(NarratedElementType type, Component text);
}
