package com.privovo.mccoasters.math;

import java.util.Arrays;

/**
 * A ramp of packed sky+block light samples along a moving piece, evaluated by progress
 * {@code t} in [0,1]. Packed values hold the sky level at bit 20 and the block level at bit 4,
 * like vanilla lightmap coordinates; blending is done per channel.
 */
public final class LightRamp {

    /**
     * Sky uses bits 20–23 and block uses bits 4–7; for example pack(15, 7) is 0xF00070.
     */
    private static final int SKY_SHIFT = 0x14;   // bits 20+ = sky nibble
    private static final int BLOCK_SHIFT = 0x04; // bits 4+ = block nibble
    private static final int LEVEL_MASK = 0xF;

    private final int[] samples;

    private LightRamp(int[] samples) {
        // Only the factories call this, and each passes a fresh array, so no caller ever shares
        // the stored samples.
        this.samples = samples;
    }

    /** A single light value for every position. */
    public static LightRamp uniform(int packedLight) {
        return new LightRamp(new int[]{packedLight});
    }

    /**
     * A ramp over a copy of the given samples. A null or empty array falls back to
     * {@code uniform(0)}.
     */
    public static LightRamp of(int[] samples) {
        if (samples == null || samples.length == 0) return uniform(0);
        // Cloned so that later writes to the caller's array cannot change the ramp.
        return new LightRamp(samples.clone());
    }

    public int size() {
        return samples.length;
    }

    public int[] samples() {
        return samples.clone(); // defensive copy
    }

    public boolean isUniform() {
        // A one-sample ramp is always uniform.
        for (int i = 1; i < samples.length; i++) {
            if (samples[i] != samples[0]) return false;
        }
        return true;
    }

    /**
     * Clamps each channel of every sample to within {@code maxSpread} of that channel's median.
     * Returns this ramp when there are fewer than three samples, {@code maxSpread} is negative, or
     * nothing changes.
     */
    public LightRamp clampSpread(int maxSpread) {
        // Sky levels 2, 10, 12 with maxSpread 3 have median 10, so they become 7, 10, 12.
        if (samples.length < 3 || maxSpread < 0) return this;
        int medSky = median(samples, true), medBlk = median(samples, false);
        int[] out = new int[samples.length];
        boolean changed = false;
        for (int i = 0; i < samples.length; i++) {
            int s = clampTo(sky(samples[i]), medSky, maxSpread);
            int b = clampTo(block(samples[i]), medBlk, maxSpread);
            // Repacking keeps only the two nibbles, so any other bits in a sample are dropped and
            // also count as a change.
            out[i] = pack(s, b);
            if (out[i] != samples[i]) changed = true;
        }
        return changed ? new LightRamp(out) : this;
    }

    private static int clampTo(int v, int centre, int spread) {
        return Math.max(centre - spread, Math.min(centre + spread, v));
    }

    private static int median(int[] packed, boolean skyChannel) {
        int[] levels = new int[packed.length];
        for (int i = 0; i < packed.length; i++) levels[i] = skyChannel ? sky(packed[i]) : block(packed[i]);
        Arrays.sort(levels);
        // With an even count this takes the upper middle, for example index 2 of 4.
        return levels[levels.length / 2];
    }

    /** Packed light at progress {@code t} in [0,1] — linear blend in sky and block levels between the bracketing samples. */
    public int at(float t) {
        if (samples.length == 1) return samples[0];
        // NaN or infinite progress would otherwise flow into the index cast below.
        if (!Float.isFinite(t)) return samples[0];   // non-finite progress falls back to the first sample
        float clamped = Math.max(0f, Math.min(1f, t));
        // With 5 samples and t = 0.6, scaled is 2.4, so samples 2 and 3 are blended at 0.4.
        float scaled = clamped * (samples.length - 1);
        int i = (int) scaled;
        // At t = 1 the index equals the last one, and returning early avoids reading past the end.
        if (i >= samples.length - 1) return samples[samples.length - 1];
        return blend(samples[i], samples[i + 1], scaled - i);
    }

    /** Channel-wise linear blend of sky and block levels, rounded to whole levels. */
    static int blend(int a, int b, float frac) {
        int skyA = (a >> SKY_SHIFT) & LEVEL_MASK, skyB = (b >> SKY_SHIFT) & LEVEL_MASK;
        int blkA = (a >> BLOCK_SHIFT) & LEVEL_MASK, blkB = (b >> BLOCK_SHIFT) & LEVEL_MASK;
        // Math.round rounds halves up; blending 0 and 15 at 0.5 gives 8.
        int sky = Math.round(skyA + (skyB - skyA) * frac), blk = Math.round(blkA + (blkB - blkA) * frac);
        return (sky << SKY_SHIFT) | (blk << BLOCK_SHIFT);
    }

    public static int sky(int packed) {
        return (packed >> SKY_SHIFT) & LEVEL_MASK;
    }

    public static int block(int packed) {
        return (packed >> BLOCK_SHIFT) & LEVEL_MASK;
    }

    /** Packs sky and block levels, each clamped to 0..15 — the inverse of the reads above. */
    public static int pack(int sky, int block) {
        int s = Math.max(0, Math.min(15, sky)), b = Math.max(0, Math.min(15, block));
        return (s << SKY_SHIFT) | (b << BLOCK_SHIFT);
    }
}
