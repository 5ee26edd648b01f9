package com.privovo.mccoasters.survival;

import com.privovo.mccoasters.math.SplineArcLength;
import com.privovo.mccoasters.track.ConnectionGeometry;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Pure survival material costing: deployed length → whole pieces.
 */
public final class TrackCost {
    /** A real connection always costs at least one piece. */
    public static final int MIN_PIECES = 1;

    private TrackCost() {}

    /** Whole pieces to charge for a deployed length; ceil, floored at {@link #MIN_PIECES}. */
    public static int pieces(double metres, double metresPerPiece) {
        // A non-finite or non-positive length or rate charges the minimum rather than failing.
        if (!Double.isFinite(metres) || metres <= 0 || !Double.isFinite(metresPerPiece) || metresPerPiece <= 0) {
            return MIN_PIECES;
        }
        // Example: 5.5 m at 2 m per piece is ceil(2.75) = 3 pieces.
        return Math.max(MIN_PIECES, (int) Math.ceil(metres / metresPerPiece));
    }

    /** Whole beam pieces for a segment: the length's pieces times the
     * thickness multiplier (at least 1). */
    public static int beamPieces(double metres, double metresPerPiece, int thicknessMultiplier) {
        // Multipliers below 1 count as 1; 3 pieces at multiplier 2 cost 6.
        return Math.max(MIN_PIECES, pieces(metres, metresPerPiece) * Math.max(1, thicknessMultiplier));
    }

    /** Arc length of a Hermite segment from its endpoints and tangents, via {@link SplineArcLength}. */
    public static float arcLength(Vector3f pA, Vector3f mA, Vector3f pB, Vector3f mB) {
        return SplineArcLength.build(pA, mA, pB, mB).totalLength();
    }

    /** Chord length between two anchor spline points. */
    public static float chordLength(Vector3f pA, Vector3f pB) {
        // Straight-line distance; curvature between the points is ignored.
        return pA.distance(pB);
    }

    /** Whole pieces for a link shape: the arc length of the Hermite built by
     * {@link ConnectionGeometry}. */
    public static int linkPieces(Vector3f pA, Quaternionf qA, float scaleA,
                                 Vector3f pB, Quaternionf qB, float scaleB, double metresPerPiece) {
        ConnectionGeometry.Hermite h =
                ConnectionGeometry.hermite(pA, qA, scaleA, pB, qB, scaleB);
        // Priced on the curve's arc length, not its chord.
        return pieces(arcLength(h.pA(), h.mA(), h.pB(), h.mB()), metresPerPiece);
    }
}
