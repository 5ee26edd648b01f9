/*
 * Checks the ride curves as pure arithmetic, without ticking any game: brake strength to
 * deceleration, launch thrust factors by profile and speed, and train car offsets built from car
 * lengths.
 */
package com.privovo.mccoasters.entity;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RideCurvesTest {

    @Test
    void brakeStrengthMapsToDeceleration() {
        // Strength 0.5 gives exactly the base 15 and 0.75 gives three times it, 45; -1 gives 0, 1
        // gives INSTANT_DECEL, and NaN falls back to the base as 0.5 does.
        assertEquals(15f, BrakeCurve.decelForStrength(0.5f, 15f), 1e-5f);
        assertEquals(45f, BrakeCurve.decelForStrength(0.75f, 15f), 1e-4f);
        assertEquals(0f, BrakeCurve.decelForStrength(-1f, 15f));
        assertEquals(BrakeCurve.INSTANT_DECEL, BrakeCurve.decelForStrength(1f, 15f));
        assertEquals(15f, BrakeCurve.decelForStrength(Float.NaN, 15f), 1e-5f);
    }

    @Test
    void launchProfilesShapeTheThrust() {
        assertEquals(1f, LaunchCurve.accelFactor(LaunchCurve.Profile.CONSTANT, 0f, 20f));
        // Soft start: floored at rest, full once past the ramp.
        assertEquals(LaunchCurve.TAPER_FLOOR, LaunchCurve.accelFactor(LaunchCurve.Profile.SOFT_START, 0f, 20f));
        assertEquals(1f, LaunchCurve.accelFactor(LaunchCurve.Profile.SOFT_START, 10f, 20f));
        // Tapered: 1 - frac^2, fading towards the target.
        assertEquals(0.75f, LaunchCurve.accelFactor(LaunchCurve.Profile.TAPERED, 10f, 20f), 1e-6f);
        // An unknown name yields CONSTANT, and next() from S_CURVE wraps round to CONSTANT.
        assertEquals(LaunchCurve.Profile.CONSTANT, LaunchCurve.Profile.byName("nope"));
        assertEquals(LaunchCurve.Profile.CONSTANT, LaunchCurve.Profile.S_CURVE.next());
    }

    @Test
    void trainOffsetsAreRunningMeanGaps() {
        // Each offset adds the mean of two neighbouring lengths: 0, then (2 + 3) / 2 = 2.5, then
        // 2.5 + (3 + 3) / 2 = 5.5, and totalLength is that last offset.
        assertArrayEquals(new float[] {0f, 2.5f, 5.5f}, TrainSpacing.offsets(new float[] {2f, 3f, 3f}));
        assertArrayEquals(TrainSpacing.offsets(new float[] {2f, 2f, 2f}), TrainSpacing.uniform(3, 2f));
        assertEquals(5.5f, TrainSpacing.totalLength(TrainSpacing.offsets(new float[] {2f, 3f, 3f})));
        assertEquals(0f, TrainSpacing.totalLength(new float[0]));
    }
}
