package com.privovo.mccoasters.entity;

/**
 * Train spacing: the gap between neighbouring cars is the mean of their
 * spacings, and each car's offset along the train is the running sum of
 * those gaps.
 */
public final class TrainSpacing {

    private TrainSpacing() {}

    /** Rest gap between two neighbouring cars: the mean of their spacings. */
    public static float gap(float spanPrev, float spanCur) {
        // Spacings of 2 and 3 give a gap of 2.5.
        return (spanPrev + spanCur) * 0.5f;
    }

    /** Cumulative offset per car from the gaps.
     *  {@code offsets[0] = 0}; the last entry is the length of the train. */
    public static float[] offsets(float[] spacings) {
        // Empty input gives an empty array, and one car gives {0}.
        float[] out = new float[spacings.length];
        // A double accumulator limits rounding drift across long trains.
        double acc = 0;
        for (int i = 1; i < spacings.length; i++) {
            acc += ((double) spacings[i - 1] + spacings[i]) * 0.5;
            out[i] = (float) acc;
        }
        return out;
    }

    /** Offsets at a uniform spacing. */
    public static float[] uniform(int count, float spacing) {
        // A negative count yields an empty array.
        float[] out = new float[Math.max(0, count)];
        // Matches offsets() for equal spacings: 3 cars at spacing 2 give {0, 2, 4}.
        for (int i = 1; i < out.length; i++) out[i] = i * spacing;
        return out;
    }

    /** The train's first-to-last car distance from an offset array. */
    public static float totalLength(float[] offsets) {
        // Since offsets[0] is 0, the last offset is the whole length.
        return offsets.length == 0 ? 0f : offsets[offsets.length - 1];
    }
}
