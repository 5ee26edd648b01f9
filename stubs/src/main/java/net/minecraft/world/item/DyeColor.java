// Stand-in for the host class net.minecraft.world.item.DyeColor.
package net.minecraft.world.item;

import net.minecraft.world.level.material.MapColor;

/** The sixteen dye colours, with their lower-case names and an RGB tint. */
public enum DyeColor {
    /**
     * These RGB tints are this stub's own; Minecraft's dye tints use other values (its white is
     * not 0xF0F0F0), so the tint a renderer reads here differs from the game's.
     */
    WHITE(0xF0F0F0), ORANGE(0xF08020), MAGENTA(0xC040C0), LIGHT_BLUE(0x40A0E0), YELLOW(0xF0E030), LIME(0x80D020),
    PINK(0xF090B0), GRAY(0x404850), LIGHT_GRAY(0x9A9A94), CYAN(0x159090), PURPLE(0x7A30B0), BLUE(0x3040A0),
    BROWN(0x805030), GREEN(0x507020), RED(0xB02828), BLACK(0x1C1C20);

    private final int rgb;

    DyeColor(int rgb) { this.rgb = rgb; }

    public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }

    /** The tint as 0xAARRGGBB (opaque). */
    public int getTextureDiffuseColor() { return 0xFF000000 | rgb; }

    public MapColor getMapColor() {
        return switch (this) {
            case WHITE -> MapColor.SNOW;
            case ORANGE -> MapColor.COLOR_ORANGE;
            case MAGENTA -> MapColor.COLOR_MAGENTA;
            case LIGHT_BLUE -> MapColor.COLOR_LIGHT_BLUE;
            case YELLOW -> MapColor.COLOR_YELLOW;
            case LIME -> MapColor.COLOR_LIGHT_GREEN;
            case PINK -> MapColor.COLOR_PINK;
            case GRAY -> MapColor.COLOR_GRAY;
            case LIGHT_GRAY -> MapColor.COLOR_LIGHT_GRAY;
            case CYAN -> MapColor.COLOR_CYAN;
            case PURPLE -> MapColor.COLOR_PURPLE;
            case BLUE -> MapColor.COLOR_BLUE;
            case BROWN -> MapColor.COLOR_BROWN;
            case GREEN -> MapColor.COLOR_GREEN;
            case RED -> MapColor.COLOR_RED;
            case BLACK -> MapColor.COLOR_BLACK;
        };
    }

    /** The colour of this name, or the fallback. */
    public static DyeColor byName(String name, DyeColor fallback) {
        for (DyeColor c : values()) {
            if (c.getSerializedName().equals(name)) return c;
        }
        return fallback;
    }
}
