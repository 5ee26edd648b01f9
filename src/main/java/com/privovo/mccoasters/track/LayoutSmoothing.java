package com.privovo.mccoasters.track;

import com.privovo.mccoasters.wrench.WrenchRotation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Track layout smoothing: tangent fitting of knot frames, biharmonic fairing of closed rings with size restoration, and
 * speed-based banking.
 */
public final class LayoutSmoothing {
    /** Default step size for the bilaplacian fairing. */
    public static final float BENDING_LAMBDA = 0.2F;
    /** Default number of fairing passes. */
    public static final int BENDING_PASSES = 20;
    /** Bank angle limit in degrees. */
    public static final float MAX_BANK_DEG = 70.0F;
    public static final float BANK_SIGN = 1.0F;

    private LayoutSmoothing() {}

    // ---------- Tangent / frame fitting -----------------------------------

    /**
     * Rotates {@code q} minimally so its forward axis points along the chord from {@code prev} to {@code next}, flipping the chord
     * to the side of the current forward axis so existing bank is kept. Returns a copy of {@code q} when the chord is degenerate.
     */
    public static Quaternionf fairTangent(Quaternionf q, Vector3f prev, Vector3f next) {
        Vector3f chord = new Vector3f(next).sub(prev);
        // Length under 1e-5: prev and next coincide, so the chord has no direction.
        if (chord.lengthSquared() < 1e-10f) return new Quaternionf(q);
        chord.normalize();
        // align with the frame's current forward direction so a reversed knot doesn't get a 180 deg turn
        Vector3f fwd = q.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        if (fwd.dot(chord) < 0f) chord.negate();
        return alignForwardTo(q, chord);
    }

    /**
     * The minimal frame rotation pointing the tangent along {@code target}:
     * axis = forward x target; when forward and target are antiparallel the
     * frame turns 180 deg around its current up axis.
     */
    public static Quaternionf alignForwardTo(Quaternionf q, Vector3f target) {
        Vector3f fwd = q.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        Vector3f axis = new Vector3f(fwd).cross(target);
        float sin = axis.length();
        // Forward and target are parallel or antiparallel, and the cross product gives no usable
        // axis.
        if (sin < 1e-6f) {
            if (fwd.dot(target) > 0f) return new Quaternionf(q);
            Vector3f up = q.transform(new Vector3f(WrenchRotation.LOCAL_NORMAL));
            // Turning about the frame's own up flips forward but keeps up and bank;
            // pre-multiplying applies the turn in world space after q.
            return new Quaternionf().rotateAxis((float) Math.PI, up).mul(q).normalize();
        }
        // atan2 of sine and cosine gives an angle in [0, pi] that stays accurate near 0 and pi.
        float angle = (float) Math.atan2(sin, fwd.dot(target));
        axis.div(sin);
        return new Quaternionf().rotateAxis(angle, axis).mul(q).normalize();
    }

    // ---------- Ring fairing ----------------------------------------------

    /**
     * Discrete curvature vector (1/2, -1, 1/2): from the knot toward the
     * neighbour average. Zero on straight lines, nonzero at bends and kinks.
     */
    public static Vector3f curvatureVec(Vector3f prev, Vector3f cur, Vector3f next) {
        // Example: prev (0,0,0), cur (1,1,0), next (2,0,0) gives (1,0,0) - (1,1,0) = (0,-1,0).
        return new Vector3f(prev).add(next).mul(0.5f).sub(cur);
    }

    /**
     * Mean of the points; the zero vector for an empty collection.
     */
    public static Vector3f centroid(Collection<Vector3f> pts) {
        Vector3f c = new Vector3f();
        if (pts.isEmpty()) return c;
        for (Vector3f p : pts) c.add(p);
        return c.div(pts.size());
    }

    /** RMS distance of {@code pts} from {@code c}; 0 for an empty set. */
    public static float rmsRadius(Collection<Vector3f> pts, Vector3f c) {
        if (pts.isEmpty()) return 0f;
        double s = 0;
        for (Vector3f p : pts) s += p.distanceSquared(c);
        return (float) Math.sqrt(s / pts.size());
    }

    /** Rescales {@code pts} in place to RMS radius {@code targetRms} around {@code targetCentroid}; skipped for collapsed sets. */
    public static void restoreSize(List<Vector3f> pts, Vector3f targetCentroid, float targetRms) {
        if (pts.isEmpty()) return;
        Vector3f c1 = centroid(pts);
        float s1 = rmsRadius(pts, c1);
        // All points coincide, so the scale factor would divide by almost zero.
        if (s1 < 1e-5f) return;
        // Example: current RMS 2, target 3 gives k = 1.5.
        float k = targetRms / s1;
        // Mutates the caller's vectors.
        for (Vector3f p : pts) p.sub(c1).mul(k).add(targetCentroid);
    }

    /**
     * {@code passes} of bilaplacian smoothing with step {@code lambda} on a copy of a closed ring, then restores the original
     * centroid and RMS radius. Rings of fewer than 3 points come back as an unchanged copy.
     */
    public static List<Vector3f> fairClosedRing(List<Vector3f> ring, int passes, float lambda) {
        int n = ring.size();
        List<Vector3f> p = new ArrayList<>(n);
        // Deep copies, so the caller's ring is never mutated.
        for (Vector3f v : ring) p.add(new Vector3f(v));
        if (n < 3) return p;
        Vector3f c0 = centroid(p);
        float s0 = rmsRadius(p, c0);
        for (int pass = 0; pass < passes; pass++) {
            // Every Laplacian is taken from the previous pass's positions before any point moves,
            // so the result does not depend on index order.
            Vector3f[] L = new Vector3f[n];
            for (int i = 0; i < n; i++) {
                // Indices wrap: i = 0 reads n - 1, i = n - 1 reads 0.
                L[i] = curvatureVec(p.get((i - 1 + n) % n), p.get(i), p.get((i + 1) % n));
            }
            Vector3f[] np = new Vector3f[n];
            for (int i = 0; i < n; i++) {
                // bilaplacian: the Laplacian applied to the neighbours' Laplacians
                Vector3f biL = new Vector3f(L[(i - 1 + n) % n]).add(L[(i + 1) % n])
                        .mul(0.5f).sub(L[i]);
                np[i] = new Vector3f(p.get(i)).sub(biL.mul(lambda));
            }
            for (int i = 0; i < n; i++) p.set(i, np[i]);
        }
        // Smoothing can move and resize the ring; this puts back the centroid and RMS radius
        // measured before the first pass.
        restoreSize(p, c0, s0);
        return p;
    }

    // ---------- Banking ---------------------------------------------------

    /**
     * Signed curvature at a node: the turn angle between the incoming and
     * outgoing chords per unit length, signed by the y component of the turn
     * axis. 0 for degenerate chords.
     */
    public static float signedCurvature(Vector3f prev, Vector3f cur, Vector3f next) {
        Vector3f in = new Vector3f(cur).sub(prev);
        Vector3f out = new Vector3f(next).sub(cur);
        float lenIn = in.length(), lenOut = out.length();
        // Short chords are rejected before dividing by their lengths.
        if (lenIn < 1e-4f || lenOut < 1e-4f) return 0f;
        Vector3f inN = new Vector3f(in).div(lenIn);
        Vector3f outN = new Vector3f(out).div(lenOut);
        Vector3f cross = new Vector3f(inN).cross(outN);
        // Clamped so rounding cannot push the sine past 1.
        float sin = Math.min(1f, cross.length());
        float turn = (float) Math.atan2(sin, inN.dot(outN));
        float seg = 0.5f * (lenIn + lenOut);
        if (seg < 1e-4f) return 0f;
        float kappa = turn / seg;
        // Sign follows the y of in x out; turns with cross.y exactly 0 count as positive.
        return cross.y >= 0f ? kappa : -kappa;
    }

    /**
     * Equilibrium bank in degrees for the turn the path makes at this node:
     * tan(bank) = v^2 * kappa / g, clamped to +-70 deg.
     */
    public static float bankAngleDeg(Vector3f prev, Vector3f cur, Vector3f next, float speed, float gravity) {
        float kappa = signedCurvature(prev, cur, next);
        // Gravity is floored at 1e-4 so zero or negative values cannot divide by zero. Example:
        // speed 10, kappa 0.1, gravity 10 gives 1, a 45 degree bank.
        float lateral = speed * speed * kappa / Math.max(1e-4f, gravity);
        float deg = (float) Math.toDegrees(Math.atan(lateral)) * BANK_SIGN;
        return Math.max(-MAX_BANK_DEG, Math.min(MAX_BANK_DEG, deg));
    }

    /** {@code q} with its roll replaced by {@code bankDeg}, keeping pitch and heading. */
    public static Quaternionf withBank(Quaternionf q, float bankDeg) {
        WrenchRotation.Euler e = WrenchRotation.eulerFromQuaternion(q);
        // Rebuilt from Euler angles, so any roll already in q is discarded.
        return WrenchRotation.quaternionFromEuler(bankDeg, e.pitch(), e.heading());
    }

}
