package com.privovo.mccoasters.math;

/**
 * Timing model for water flow: the flow speed grows with the depth below the
 * level's top, and flow-time along a sampled ribbon is integrated from it.
 */
public final class WaterFlowTime {
    /** Speed at depth 0: v(depth) = sqrt(v0² + 2·g·depth). */
    public static final float FLOW_V0 = 2f;
    /** Acceleration dial (higher = faster water). */
    public static final float FLOW_G = 5f;

    private WaterFlowTime() {
    }

    /** Flow speed at {@code depth} below the level's top (negative depth counts as 0). */
    public static float speedAtDepth(float depth) {
        float d = Math.max(0f, depth);
        // For example, depth 0 gives 2, and depth 10 gives sqrt(4 + 100) ≈ 10.2. Speed is never
        // below FLOW_V0, so dividing by it is safe.
        return (float) Math.sqrt(FLOW_V0 * FLOW_V0 + 2f * FLOW_G * d);
    }

    /**
     * The flow speed at each sampled height, i.e. {@link #speedAtDepth} of
     * {@code dropTopY - sampleY[k]}.
     */
    public static float[] localSpeeds(float[] sampleY, float dropTopY) {
        float[] out = new float[sampleY.length];
        for (int k = 0; k < sampleY.length; k++) {
            out[k] = speedAtDepth(dropTopY - sampleY[k]);
        }
        return out;
    }

    /**
     * Per-point flow-time ramp starting from {@code entryFlowT}. Each step adds
     * the sample spacing divided by the average of the two adjacent local speeds.
     *
     * @param sampleY      world/model Y at each ribbon sample
     * @param total        total arc length of the sampled ribbon
     * @param dropTopY     the level's top Y
     * @param entryFlowT   flow-time at the entry node
     * @param entryAtFirst true if the entry node is the ribbon's first sample, so the ramp
     *                     walks forward; false if the entry is the last (reverse run)
     */
    public static float[] ramp(float[] sampleY, float total, float dropTopY, float entryFlowT, boolean entryAtFirst) {
        int n = sampleY.length;
        float[] flowT = new float[n];
        if (n == 0) return flowT;
        if (n == 1) { flowT[0] = entryFlowT; return flowT; }
        float[] locV = localSpeeds(sampleY, dropTopY);
        // Samples are taken as evenly spaced along the arc; for example, n = 5 and total = 8 give
        // dArc = 2.
        float dArc = total / (n - 1);
        if (entryAtFirst) {
            flowT[0] = entryFlowT;
            for (int k = 1; k < n; k++) {
                // Each step's time is the spacing divided by the mean of its two endpoint speeds.
                flowT[k] = flowT[k - 1] + dArc / (0.5f * (locV[k] + locV[k - 1]));
            }
        } else {
            flowT[n - 1] = entryFlowT;
            // The reverse walk still makes flow-time grow away from the entry node.
            for (int k = n - 2; k >= 0; k--) {
                flowT[k] = flowT[k + 1] + dArc / (0.5f * (locV[k] + locV[k + 1]));
            }
        }
        return flowT;
    }

    /**
     * Total flow-time to cross a level's ribbon — endpoint-averaged
     * {@code ds/v(depth)} along the sampled ribbon. Returns 0 for fewer than two samples.
     */
    public static float sectionTime(float[] sampleY, float total, float dropTopY) {
        int n = sampleY.length;
        // Fewer than two samples span no arc.
        if (n < 2) return 0f;
        float[] locV = localSpeeds(sampleY, dropTopY);
        float dArc = total / (n - 1);
        float sum = 0f;
        for (int k = 1; k < n; k++) {
            sum += dArc / (0.5f * (locV[k] + locV[k - 1]));
        }
        return sum;
    }

    /**
     * Flow-time offset from entering this level {@code dropTopY - connTopY} below
     * its top: {@code (v(depth) - v0) / g}. Entering at or above the top gives 0.
     */
    public static float legacyEntryOffset(float dropTopY, float connTopY) {
        float entryDepth = Math.max(0f, dropTopY - connTopY);
        // This is the time to speed up from v0 to v at rate g. For example, 10 below the top gives
        // (10.2 - 2) / 5 ≈ 1.64.
        return (speedAtDepth(entryDepth) - FLOW_V0) / FLOW_G;
    }
}
