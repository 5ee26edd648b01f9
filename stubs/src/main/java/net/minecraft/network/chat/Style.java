// Stand-in for the host class net.minecraft.network.chat.Style.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Colour, bold and italic of a text (null = inherit). */
public record Style(TextColor color, Boolean bold, Boolean italic) {
    public static final Style EMPTY = new Style(null, null, null);

    public Style withColor(TextColor c) { return new Style(c, bold, italic); }
    public Style withBold(Boolean b) { return new Style(color, b, italic); }
    public Style withItalic(Boolean i) { return new Style(color, bold, i); }

    public Style applyFormat(ChatFormatting f) {
        return f.getColor() != null ? withColor(TextColor.fromRgb(f.getColor())) : this;
    }
}
