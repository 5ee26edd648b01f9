// Stand-in for the host class net.minecraft.network.chat.CommonComponents.
package net.minecraft.network.chat;

/** Shared button and option texts. */
public final class CommonComponents {
    public static final Component GUI_DONE = Component.translatable("gui.done");
    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");

    private CommonComponents() {}

    public static MutableComponent optionStatus(boolean on) { return Component.translatable(on ? "options.on" : "options.off"); }
}
