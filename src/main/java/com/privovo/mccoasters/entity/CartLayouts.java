package com.privovo.mccoasters.entity;

import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.TrackGauge;
import com.privovo.mccoasters.track.TrackStyle;

import org.joml.Vector3f;

/**
 * Default {@link CartLayout} mapping derived from a {@link CoasterType}'s
 * style and gauge — every type of the same style and gauge shares its seat
 * geometry, hitbox, and visual scale parameters.
 */
public final class CartLayouts {

    private CartLayouts() {}

    // ---- Standard family ----
    /** Standard 2×2. */
    public static final CartLayout STANDARD_2X2 = new CartLayout(
            "standard_2x2", 2, 2,
            new Vector3f[] {
                    new Vector3f(0.375f, 0.6875f, -0.45f),
                    new Vector3f(-0.375f, 0.6875f, -0.45f),
                    new Vector3f(0.375f, 0.6875f, 0.45f),
                    new Vector3f(-0.375f, 0.6875f, 0.45f)
            },
            1.0f,
            CartHitbox.HitboxShape.STANDARD_2X2,
            2.0f, 1.4f, 0.0f, 1.0f, 0.0f
    );

    /** Standard 4×2 family. */
    public static final CartLayout STANDARD_4X2 = new CartLayout(
            "standard_4x2", 2, 4,
            seatGrid(2, 4, 0.75f, 0.9f, 0.7875f),
            1.0f,
            new CartHitbox.HitboxShape(1.9f, 2.475f, 0.9f, 0.2f),
            2.85f, 1.4f, 0.0f, 2.0f, 0.1f
    );

    /** Standard 8×3 family. */
    public static final CartLayout STANDARD_8X3 = new CartLayout(
            "standard_8x3", 3, 8,
            seatGrid(3, 8, 0.75f, 0.9f, 0.8875f),
            1.0f,
            new CartHitbox.HitboxShape(1.9f, 4.95f, 1.0f, 0.3f),
            5.6f, 1.5f, 0.0f, 5.0f, 0.2f
    );

    // ---- Single-rail family ----
    /** Single-rail 1×1. One seat. */
    public static final CartLayout SINGLE_RAIL_1X1 = new CartLayout(
            "single_rail_1x1", 1, 1,
            new Vector3f[] { new Vector3f(0f, 0.45f, 0f) },
            0.9f,
            new CartHitbox.HitboxShape(1.2f, 0.7f, 0.95f, 0.0f),
            1.0f, 1.4f, 0.0f, 0.4f, 0.0f
    );

    // ---- Water family ----
    /** Log flume. Single column, 4 riders. */
    public static final CartLayout LOG_FLUME_4X1 = new CartLayout(
            "log_flume_4x1", 4, 1,
            seatGrid(4, 1, 0f, 0.65f, 0.35f),
            0.9f,
            new CartHitbox.HitboxShape(2.5f, 0.7f, 0.55f, -0.25f),
            0.85f, 0.9f, 0.0f, 1.0f, 0.0f
    );
    /** Water boat 5×4. */
    public static final CartLayout BOAT_5X4 = new CartLayout(
            "boat_5x4", 5, 4,
            seatGrid(5, 4, 0.70f, 0.70f, 0.35f),
            0.9f,
            new CartHitbox.HitboxShape(3.0f, 2.7f, 0.55f, -0.25f),
            2.9f, 1.0f, 0.0f, 2.5f, 0.0f
    );
    /** Rapids raft 8 — circular ring of 8 seats. */
    public static final CartLayout RAPIDS_RAFT_8 = new CartLayout(
            "rapids_raft_8", 1, 8,
            polarSeatRing(4, 2, 1.0f, 0.7f, 0.35f),
            0.9f,
            new CartHitbox.HitboxShape(3.2f, 3.2f, 0.55f, -0.25f),
            3.4f, 1.0f, 0.0f, 2.2f, 0.0f
    );

    /** Water coaster boat, 4 rows × 2 cols, 8 seats total. */
    public static final CartLayout WATER_COASTER_BOAT_4X2 = new CartLayout(
            "water_coaster_boat_4x2", 4, 2,
            seatGrid(4, 2, 1.0f, 0.875f, 0.30f),
            0.9f,
            new CartHitbox.HitboxShape(2.4f, 1.9f, 0.95f, 0.05f),
            2.1f, 1.1f, 0.0f, 2.2f, 0.0f
    );

    // ---- Default-for-type mapping ----

    /**
     * The default {@link CartLayout} for a coaster type, chosen by its track
     * style and gauge.
     */
    public static CartLayout forType(CoasterType type) {
        // Style is checked before gauge, so SINGLE_RAIL and WATER_COASTER get their layout
        // whatever the gauge. RAPIDS and BOAT gauges matter only under WATER.
        if (type.style() == TrackStyle.SINGLE_RAIL) {
            return SINGLE_RAIL_1X1;
        }
        if (type.style() == TrackStyle.WATER_COASTER) {
            return WATER_COASTER_BOAT_4X2;
        }
        if (type.style() == TrackStyle.WATER) {
            if (type.gauge().equals(TrackGauge.RAPIDS)) {
                return RAPIDS_RAFT_8;
            }
            if (type.gauge().equals(TrackGauge.BOAT)) {
                return BOAT_5X4;
            }
            return LOG_FLUME_4X1;
        }
        // Only non-water styles reach the gauge check: WIDE gives 8×3 and MEDIUM gives 4×2.
        TrackGauge g = type.gauge();
        if (g.equals(TrackGauge.WIDE)) return STANDARD_8X3;
        if (g.equals(TrackGauge.MEDIUM)) return STANDARD_4X2;
        // Any other gauge → 2x2
        return STANDARD_2X2;
    }

    // ---- Seat-grid helpers ----

    /** Builds an {@code rows × cols} seat grid in row-major order at
     *  cart-local height {@code y}, centred on 0 in X and Z. Row 0 is the
     *  rearmost row (most negative Z).
     *
     *  <p>X for col c is colPitch * ((cols - 1) / 2.0f - c): col 0 gets the
     *  largest positive X (cart-right), so each row runs cart-right→cart-left. */
    static Vector3f[] seatGrid(int rows, int cols, float colPitch, float rowPitch, float y) {
        // A rows or cols value of 0 gives an empty array, and seatCount() then reports 0.
        Vector3f[] out = new Vector3f[rows * cols];
        // Rows are centred on Z = 0: 3 rows at pitch 0.9 give z0 = -0.9 and rows at -0.9, 0 and
        // 0.9.
        float z0 = -(rows - 1) * rowPitch / 2f;
        // 4 columns at pitch 0.75 give x0 = 1.125 and columns at 1.125, 0.375, -0.375 and -1.125.
        // With one column, colPitch has no effect.
        float x0 = (cols - 1) * colPitch / 2f;
        int i = 0;
        for (int r = 0; r < rows; r++) {
            float z = z0 + r * rowPitch;
            for (int c = 0; c < cols; c++) {
                float x = x0 - c * colPitch;
                out[i++] = new Vector3f(x, y, z);
            }
        }
        return out;
    }

    /** Builds a circular seat ring: {@code groups} clusters evenly spaced on
     *  a circle of {@code radius}, each with {@code perGroup} seats. */
    static Vector3f[] polarSeatRing(int groups, int perGroup, float radius, float tangentSpread, float y) {
        // RAPIDS_RAFT_8 uses 4 × 2 = 8 seats.
        Vector3f[] out = new Vector3f[groups * perGroup];
        int i = 0;
        for (int g = 0; g < groups; g++) {
            // Cluster g sits at angle 2πg/groups from +Z. With 4 groups and radius 1, the centres
            // fall at (0,1), (1,0), (0,-1) and (-1,0) in (X, Z).
            double ang = 2.0 * Math.PI * g / groups;
            // Anchor each cluster's center on the ring; spread along the local
            // tangent so riders sit side-by-side rather than stacked.
            float cx = (float) (radius * Math.sin(ang));
            float cz = (float) (radius * Math.cos(ang));
            // Tangent perpendicular to the radial direction.
            float tx = (float) Math.cos(ang);
            // (cos, −sin) has a zero dot product with the radial (sin, cos) and unit length, so
            // off is measured in blocks.
            float tz = (float) -Math.sin(ang);
            for (int s = 0; s < perGroup; s++) {
                // 2 seats per group with spread 0.7 give offsets -0.35 and +0.35, symmetric about
                // the cluster centre.
                float off = ((float) s - (perGroup - 1) / 2f) * tangentSpread;
                out[i++] = new Vector3f(cx + tx * off, y, cz + tz * off);
            }
        }
        return out;
    }
}
