/*
 * Precomputes, in a static initializer, two RGBA tints for every dye colour from its texture
 * diffuse colour: a greyed, brightened "metallic" tint and a brightened "concrete" tint. Lookups
 * index these caches by ordinal and return the shared arrays, so a caller that modified one would
 * change the tint for every later use.
 */
package com.privovo.mccoasters.client;

import net.minecraft.world.item.DyeColor;

public final class DyeColorTints {

    private DyeColorTints() {}

    /**
     * Metallic tint: blend each channel 30% toward mid grey, then multiply by 1.4 and clamp. A
     * channel of 255 goes to 0.85, then 1.19, then clamps to 1.0; a channel of 0 goes to 0.15,
     * then 0.21, so no channel ends up darker than 0.21.
     */
    private static final float GREY_MIX = 0.30f;
    private static final float BRIGHTNESS = 1.4f;

    private static final float[][] CACHE = new float[DyeColor.values().length][];
    private static final float[][] CONCRETE_CACHE = new float[DyeColor.values().length][];

    static {
        for (DyeColor dye : DyeColor.values()) {
            CACHE[dye.ordinal()] = compute(dye);
            CONCRETE_CACHE[dye.ordinal()] = computeConcrete(dye);
        }
    }

    public static float[] metallicFor(DyeColor dye) {
        return CACHE[dye.ordinal()];
    }

    public static float[] concreteFor(DyeColor dye) {
        return CONCRETE_CACHE[dye.ordinal()];
    }

    private static float[] computeConcrete(DyeColor dye) {
        int packed = dye.getTextureDiffuseColor();
        // Concrete tint: each channel is scaled by 1.3 and clamped. For example, 200 gives 0.784 ×
        // 1.3 = 1.02, which clamps to 1.0.
        float r = Math.min(1f, ((packed >> 16) & 0xFF) / 255f * 1.30f);
        float g = Math.min(1f, ((packed >> 8)  & 0xFF) / 255f * 1.30f);
        float b = Math.min(1f, (packed         & 0xFF) / 255f * 1.30f);
        return new float[]{r, g, b, 1.0f};
    }

    private static float[] compute(DyeColor dye) {
        int packed = dye.getTextureDiffuseColor();
        float r = ((packed >> 16) & 0xFF) / 255f;
        float g = ((packed >> 8)  & 0xFF) / 255f;
        float b = (packed         & 0xFF) / 255f;
        r = r * (1f - GREY_MIX) + GREY_MIX * 0.5f;
        g = g * (1f - GREY_MIX) + GREY_MIX * 0.5f;
        b = b * (1f - GREY_MIX) + GREY_MIX * 0.5f;
        r = Math.min(1f, r * BRIGHTNESS);
        g = Math.min(1f, g * BRIGHTNESS);
        b = Math.min(1f, b * BRIGHTNESS);
        return new float[]{r, g, b, 1.0f};
    }
}
