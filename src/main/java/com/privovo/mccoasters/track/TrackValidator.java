package com.privovo.mccoasters.track;

import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.math.CubicHermiteSpline;
import com.privovo.mccoasters.wrench.WrenchRotation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Per-anchor warning detection — runs on a list of {@link TrackConnection connections} and
 * returns which anchors have problems worth surfacing: open ends and connections whose cubic
 * curvature exceeds {@link #CURVATURE_THRESHOLD}.
 */
public final class TrackValidator {

    /**
     * Curvature above which a connection is flagged as {@link Warning#EXCESSIVE_CURVATURE}.
     */
    public static final float CURVATURE_THRESHOLD = 1.5f;

    /** How finely to sample each connection when auditing curvature. */
    private static final int SAMPLES = 32;
    /**
     * Samples to skip at each end before counting curvature. Only samples
     * {@code ENDPOINT_SKIP} through {@code SAMPLES - ENDPOINT_SKIP} are checked.
     */
    private static final int ENDPOINT_SKIP = 4;

    private TrackValidator() {}

    /** The kinds of per-anchor problems. Critical warnings are distinguished from hints. */
    public enum Warning {
        /** The anchor has fewer than two connections. */
        OPEN_END,
        /** Some connection at this anchor has a peak cubic curvature above
         *  {@link #CURVATURE_THRESHOLD}. Critical. */
        EXCESSIVE_CURVATURE;

        public boolean isCritical() {
            return this == EXCESSIVE_CURVATURE;
        }

        public String translationKey() {
            return "mccoasters.warning." + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Walks every anchor that touches one of {@code connections} and returns the warnings
     * applicable to it. Anchors with no problems, and positions without a
     * {@link TrackAnchorBlockEntity}, are omitted from the map.
     */
    public static Map<BlockPos, List<Warning>> scan(BlockGetter level, Collection<TrackConnection> connections) {
        Map<BlockPos, List<TrackConnection>> byAnchor = new HashMap<>();
        for (TrackConnection c : connections) {
            byAnchor.computeIfAbsent(c.a(), k -> new ArrayList<>()).add(c);
            byAnchor.computeIfAbsent(c.b(), k -> new ArrayList<>()).add(c);
        }

        Map<BlockPos, List<Warning>> result = new HashMap<>();
        for (Map.Entry<BlockPos, List<TrackConnection>> entry : byAnchor.entrySet()) {
            BlockPos pos = entry.getKey();
            List<TrackConnection> touching = entry.getValue();
            // Positions without an anchor block entity are skipped outright, so they never get an
            // OPEN_END warning either.
            if (!(level.getBlockEntity(pos) instanceof TrackAnchorBlockEntity be)) continue;

            List<Warning> warnings = new ArrayList<>(2);

            // This counts list entries, not distinct partners. A connection given twice, or one
            // whose ends are the same position, counts twice here.
            if (touching.size() < 2) {
                warnings.add(Warning.OPEN_END);
            }

            // Curvature peak across the touching connections, compared strictly against the threshold.
            float maxCurvature = 0f;
            for (TrackConnection c : touching) {
                // A connection is evaluated from both of its anchors, so an over-curved connection
                // flags both ends.
                ConnectionSpline geom = buildSpline(level, c);
                if (geom == null) continue;
                // With SAMPLES 32 and ENDPOINT_SKIP 4, i runs 4..28 inclusive, which is 25 samples
                // at t = 0.125 through 0.875.
                for (int i = ENDPOINT_SKIP; i <= SAMPLES - ENDPOINT_SKIP; i++) {
                    float t = (float) i / (float) SAMPLES;
                    float kappa = Math.abs(CubicHermiteSpline.curvature(
                            geom.pFrom, geom.mFrom, geom.pTo, geom.mTo, t));
                    if (kappa > maxCurvature) maxCurvature = kappa;
                }
            }
            // The comparison is strict, so a peak of exactly 1.5 is not flagged. This matches
            // exceedsCurvature.
            if (maxCurvature > CURVATURE_THRESHOLD) {
                warnings.add(Warning.EXCESSIVE_CURVATURE);
            }

            if (!warnings.isEmpty()) result.put(pos, warnings);
        }
        return result;
    }

    /**
     * Peak cubic curvature along the connection. Returns 0 if either anchor can't be
     * resolved to a block entity. Excludes the first/last {@link #ENDPOINT_SKIP} samples.
     */
    public static float maxCurvature(BlockGetter level, TrackConnection c) {
        ConnectionSpline geom = buildSpline(level, c);
        if (geom == null) return 0f;
        float max = 0f;
        for (int i = ENDPOINT_SKIP; i <= SAMPLES - ENDPOINT_SKIP; i++) {
            float t = (float) i / (float) SAMPLES;
            float kappa = Math.abs(CubicHermiteSpline.curvature(
                    geom.pFrom, geom.mFrom, geom.pTo, geom.mTo, t));
            if (kappa > max) max = kappa;
        }
        return max;
    }

    /** {@code true} if this connection's peak cubic curvature exceeds {@link #CURVATURE_THRESHOLD}. */
    public static boolean exceedsCurvature(BlockGetter level, TrackConnection c) {
        return maxCurvature(level, c) > CURVATURE_THRESHOLD;
    }

    /**
     * {@code true} if the connection's anchors face opposite ways along the chord, or if the
     * spline through them folds back on itself.
     */
    public static boolean foldsBack(BlockGetter level, TrackConnection c) {
        // Reversal is checked first because buildSpline flips both tangents to follow the chord.
        // The spline alone would hide an anchor facing the wrong way.
        if (facingReversed(level, c)) return true;
        ConnectionSpline g = buildSpline(level, c);
        if (g == null) return false;
        return CubicHermiteSpline.foldsBack(g.pFrom, g.mFrom, g.pTo, g.mTo);
    }

    /**
     * {@code true} when the two endpoint anchors' forward directions point to opposite sides
     * of the chord between them. Returns {@code false} if either anchor is missing or the
     * anchors coincide.
     */
    public static boolean facingReversed(BlockGetter level, TrackConnection c) {
        if (!(level.getBlockEntity(c.a()) instanceof TrackAnchorBlockEntity beA)) return false;
        if (!(level.getBlockEntity(c.b()) instanceof TrackAnchorBlockEntity beB)) return false;
        Vector3f pA = TrackAnchorBlockEntity.splinePoint(c.a(), beA);
        Vector3f pB = TrackAnchorBlockEntity.splinePoint(c.b(), beB);
        Vector3f chord = new Vector3f(pB).sub(pA);
        // Coincident anchors have no usable chord direction.
        if (chord.lengthSquared() < 1e-8f) return false;
        float da = beA.getOrientation().transform(new Vector3f(WrenchRotation.LOCAL_TANGENT)).dot(chord);
        float db = beB.getOrientation().transform(new Vector3f(WrenchRotation.LOCAL_TANGENT)).dot(chord);
        // The product is negative only when one tangent runs with the chord and the other against
        // it. A tangent perpendicular to the chord gives 0, which is never treated as reversed.
        return da * db < 0f;
    }

    /** pFrom/mFrom define the endpoint {@code c.a()}; pTo/mTo define {@code c.b()}. */
    private record ConnectionSpline(Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo) {}

    private static ConnectionSpline buildSpline(BlockGetter level, TrackConnection c) {
        if (!(level.getBlockEntity(c.a()) instanceof TrackAnchorBlockEntity beA)) return null;
        if (!(level.getBlockEntity(c.b()) instanceof TrackAnchorBlockEntity beB)) return null;

        Vector3f pA = TrackAnchorBlockEntity.splinePoint(c.a(), beA);
        Vector3f pB = TrackAnchorBlockEntity.splinePoint(c.b(), beB);
        Quaternionf qA = beA.getOrientation();
        Quaternionf qB = beB.getOrientation();
        Vector3f toward = new Vector3f(pB).sub(pA);
        float mag = CubicHermiteSpline.defaultTangentMagnitude(pA, pB);

        // JOML's transform writes into its argument, so the shared LOCAL_TANGENT is copied first
        // to leave it unchanged.
        Vector3f fwdA = qA.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        // An anchor's orientation may face either way along the track. Each forward is flipped to
        // point from a toward b so the tangents run the same way as the chord.
        if (fwdA.dot(toward) < 0f) fwdA.negate();
        // mul scales fwdA in place, so mA is that same vector. Its length is the default magnitude
        // times this anchor's own scale.
        Vector3f mA = fwdA.mul(mag * beA.getTangentMagnitudeScale());

        Vector3f fwdB = qB.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        if (fwdB.dot(toward) < 0f) fwdB.negate();
        Vector3f mB = fwdB.mul(mag * beB.getTangentMagnitudeScale());

        return new ConnectionSpline(pA, mA, pB, mB);
    }

}
