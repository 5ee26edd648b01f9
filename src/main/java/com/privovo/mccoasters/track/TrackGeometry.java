package com.privovo.mccoasters.track;

/**
 * Single source of truth for every dimension that must agree between track
 * segments and coaster cars: the gauge of the running surface, the corridor
 * boxes cars are tested against, and the spine hardware (spine cylinder,
 * mount, brake and lift positions).
 *
 * The configured {@link TrackGauge} dials are applied here. The constants
 * below are the values at a dial of exactly 1.0.
 */
public final class TrackGeometry {

    // === Base values (dial = 1.0) ===

    /** Half of the gap between the two guide rails the car straddles. */
    public static final float RAIL_HALF_OFFSET = 0.30f;
    /** HALF the rail's lateral thickness — rails are 0.08 blocks across at 1.0. */
    public static final float RAIL_TUBE_HALF_W = 0.04f;
    /** HALF the rail's height — 0.08 blocks tall at 1.0. */
    public static final float RAIL_TUBE_HALF_H = RAIL_TUBE_HALF_W;
    /** The rider's hard lateral stop around each rail. */
    public static final float RAIL_COLLISION_RADIUS = 0.06f;

    /** Spine cylinder centre height and radius at 1.0. */
    public static final float SPINE_OFFSET_Y = -0.20f;
    public static final float SPINE_RADIUS = 0.10f;
    /** How far each spine end is pulled back from the node at 1.0. */
    public static final float SPINE_INSET = 0.20f;
    public static final float STRUT_RADIUS = 0.025f;

    // === Dial-derived ===

    /** HALF the rail pair's lateral reach, dialed by {@link TrackGauge#widthScale()}. */
    public static float railHalfOffset(TrackGauge g) {
        // Half offset is base × width dial: a widthScale of 1.5 gives 0.30 × 1.5 = 0.45.
        return RAIL_HALF_OFFSET * g.widthScale();
    }

    /** HALF the rail tube's lateral thickness, dialed by {@link TrackGauge#tubeScale()}. */
    public static float railTubeHalfW(TrackGauge g) {
        return RAIL_TUBE_HALF_W * g.tubeScale();
    }

    /** HALF the rail tube's height, dialed by {@link TrackGauge#tubeScale()}. */
    public static float railTubeHalfH(TrackGauge g) {
        return RAIL_TUBE_HALF_H * g.tubeScale();
    }

    /** The rider's hard lateral stop (see {@link #RAIL_COLLISION_RADIUS}), dialed
     *  by {@link TrackGauge#tubeScale()}. */
    public static float railCollisionRadius(TrackGauge g) {
        // The collision stop follows the tube dial, not the width dial, so widening the gauge
        // moves the stop outward without making it thicker.
        return RAIL_COLLISION_RADIUS * g.tubeScale();
    }

    /** Spine cylinder radius, dialed by {@link TrackGauge#spineScale()}. */
    public static float spineRadius(TrackGauge g) {
        return SPINE_RADIUS * g.spineScale();
    }

    /** Spine cylinder centre height, dialed by {@link TrackGauge#tubeScale()}. */
    public static float spineOffsetY(TrackGauge g) {
        // Only the spine radius uses spineScale; the spine's height and inset follow the tube
        // dial.
        return SPINE_OFFSET_Y * g.tubeScale();
    }

    /** Spine end inset from the node, dialed by {@link TrackGauge#tubeScale()}. */
    public static float spineInset(TrackGauge g) {
        return SPINE_INSET * g.tubeScale();
    }

    /** Corridor radius every rail shares: rail offset plus its collision radius. */
    public static float railCorridorRadius(TrackGauge g) {
        // At dial 1.0 this is 0.30 + 0.06 = 0.36.
        return railHalfOffset(g) + railCollisionRadius(g);
    }

    // --- CoasterType delegates ---

    public static float railHalfOffset(CoasterType t) { return railHalfOffset(t.gauge()); }
    public static float railTubeHalfW(CoasterType t) { return railTubeHalfW(t.gauge()); }
    public static float railTubeHalfH(CoasterType t) { return railTubeHalfH(t.gauge()); }
    public static float railCollisionRadius(CoasterType t) { return railCollisionRadius(t.gauge()); }
    public static float spineRadius(CoasterType t) { return spineRadius(t.gauge()); }
    public static float spineOffsetY(CoasterType t) { return spineOffsetY(t.gauge()); }
    public static float spineInset(CoasterType t) { return spineInset(t.gauge()); }

    /** The height of the structure's attach line below the rails. */
    public static float spineAttachY(CoasterType t) { return spineAttachY(t, false); }

    /** Flume-aware overload: a water coaster flume attaches at its trough floor. */
    public static float spineAttachY(CoasterType t, boolean flume) {
        TrackGauge g = t.gauge();
        // The flume test must run before the switch, or a flume bay would get the WATER_COASTER
        // case's under-rail line instead of the trough floor.
        if (flume && t.style() == TrackStyle.WATER_COASTER) {
            return waterCoasterTroughFloorY(g);
        }
        return switch (t.style()) {
            case TRIANGLE -> triangleSpineOffsetY(g);
            case SQUARE -> squareChordOffsetY(g);
            case SIMPLE -> simpleTieBottomY(g);
            // The single rail's structure attaches at the rail centreline.
            case SINGLE_RAIL -> 0f;
            case WOODEN -> -WOODEN_DECK_DEPTH * g.tubeScale();
            case IBOX -> -0.24f * g.tubeScale();
            case WATER -> waterTroughFloorY(g);
            case WATER_COASTER -> mackUnderRailY(g);
            // BOX and any other style not listed hang from the spine cylinder centre, -0.20 ×
            // tubeScale.
            default -> spineOffsetY(g);
        };
    }

    /** Lateral sign for hardware placement — always +1. */
    public static float hardwareDir(CoasterType t) { return 1f; }

    /** Height of the hardware mount top for the type. */
    public static float hardwareMountY(CoasterType t) {
        TrackGauge g = t.gauge();
        return switch (t.style()) {
            case SIMPLE -> 0f;
            case SINGLE_RAIL -> SINGLE_RAIL_HALF_H;
            case IBOX -> 0f;
            case WATER -> 0f;
            case WATER_COASTER -> 0f;
            // Default is the top of the spine cylinder: -0.20 + 0.10 = -0.10 at dial 1.0.
            default -> spineOffsetY(g) + spineRadius(g);
        };
    }

    /** Height of the brake hardware for the type. */
    public static float hardwareBrakeY(CoasterType t) {
        TrackGauge g = t.gauge();
        return switch (t.style()) {
            case SINGLE_RAIL -> SINGLE_RAIL_HALF_H;
            case WATER -> 0f;
            // At dial 1.0 the brake sits at -0.04, just below the rail centreline.
            default -> BRAKE_TYRE_Y_OFFSET * g.tubeScale();
        };
    }

    /** Height of the lift chain for the type. */
    public static float liftChainY(CoasterType t) {
        TrackGauge g = t.gauge();
        return switch (t.style()) {
            case TRIANGLE -> 0f;
            case SQUARE -> 0f;
            case SIMPLE -> 0f;
            case SINGLE_RAIL -> SINGLE_RAIL_HALF_H;
            case WOODEN -> 0.04f * g.tubeScale();
            case IBOX -> 0f;
            case WATER -> 0f;
            case WATER_COASTER -> 0f;
            default -> spineOffsetY(g) + spineRadius(g);
        };
    }

    /** Half-width of the lift channel, dialed by {@link TrackGauge#tubeScale()}. */
    public static float liftChannelHalfWidth(CoasterType t) {
        // Only the 0.08 term is dialed; the 0.006 margin stays fixed. At tubeScale 1.0 this gives
        // 0.086, at 2.0 it gives 0.166.
        return 0.08f * t.gauge().tubeScale() + 0.006f;
    }

    // --- Corridor box: each rail is an axis-aligned box at every node ---

    /** Corridor box half-width. */
    public static double railBoxHalfWidth(CoasterType t) {
        return railBoxHalfWidth(t, false);
    }

    /** Flume-aware overload for {@code WATER_COASTER} only. Other styles ignore the
     *  {@code flume} flag. */
    public static double railBoxHalfWidth(CoasterType t, boolean flume) {
        TrackGauge g = t.gauge();
        // The flume check comes first, so it overrides every WATER_COASTER rule below.
        if (flume && t.style() == TrackStyle.WATER_COASTER) {
            return waterCoasterChannelHalfWidth(g) + WATER_WALL_THICK * g.tubeScale();
        }
        if (t.style() == TrackStyle.SINGLE_RAIL) {
            // Single rail returns a fixed 0.16 that no dial changes.
            return SINGLE_RAIL_FLANGE_HALF_W;
        }
        // Shared base of rail offset plus tube half width, 0.30 + 0.04 = 0.34 at dial 1.0.
        // TRIANGLE, SQUARE, BOX and other unlisted styles return exactly this.
        double base = railHalfOffset(g) + railTubeHalfW(g);
        if (t.style() == TrackStyle.WOODEN) {
            // Wooden adds a platform reach scaled by width: 0.34 + 0.30 = 0.64 at dial 1.0.
            return base + WOODEN_PLATFORM_REACH * g.widthScale();
        }
        if (t.style() == TrackStyle.IBOX) {
            // I-Box swaps the tube half width for the flange half width: 0.30 + 0.07 = 0.37.
            return railHalfOffset(g) + IBOX_RAIL_FLANGE_HALF_W * g.tubeScale();
        }
        if (t.style() == TrackStyle.SIMPLE) {
            // Simple uses the tie overhang instead of the tube: 0.30 + 0.08 = 0.38.
            return railHalfOffset(g) + SIMPLE_TIE_OVERHANG * g.tubeScale();
        }
        if (t.style() == TrackStyle.WATER) {
            // At dial 1.0, for any gauge id other than "water_coaster", this is 0.55 + 0.06 =
            // 0.61.
            return waterChannelHalfWidth(g) + WATER_WALL_THICK * g.tubeScale();
        }
        // Non-flume water coaster at dial 1.0: 0.52 + 0.034 = 0.554.
        if (t.style() == TrackStyle.WATER_COASTER) {
            // Outer Mack tube lateral position plus its radius.
            return mackOuterLateral(g) + mackOuterRadius(g);
        }
        return base;
    }

    /** Top of the corridor box. */
    public static double railBoxTop(CoasterType t) {
        return railBoxTop(t, false);
    }

    /** Flume-aware overload for water coaster bays. */
    public static double railBoxTop(CoasterType t, boolean flume) {
        TrackGauge g = t.gauge();
        if (flume && t.style() == TrackStyle.WATER_COASTER) {
            // At dial 1.0 the wall top is max(0.42, 0.504) = 0.504 and the tube top is 0.384. The
            // box therefore reaches the wall rim, which includes the rim above the tubes.
            return Math.max(waterCoasterWallTopY(g), mackOuterRiseY(g) + mackOuterRadius(g));
        }
        return switch (t.style()) {
            // Simple rails are thinner: 0.04 × 0.6 = 0.024 at dial 1.0.
            case SIMPLE -> simpleRailTubeHalfH(g);
            case SINGLE_RAIL -> SINGLE_RAIL_HALF_H;
            case IBOX -> IBOX_RAIL_HALF_H * g.tubeScale();
            case WATER  -> WATER_WALL_RIM * g.tubeScale();
            case WATER_COASTER -> mackOuterRiseY(g) + mackOuterRadius(g);
            default    -> railTubeHalfH(g);
        };
    }

    /** Bottom of the corridor box. */
    public static double railBoxBottom(CoasterType t) {
        return railBoxBottom(t, false);
    }

    /** Flume-aware overload for water coaster bays. */
    public static double railBoxBottom(CoasterType t, boolean flume) {
        TrackGauge g = t.gauge();
        if (flume && t.style() == TrackStyle.WATER_COASTER) {
            return waterCoasterTroughFloorY(g);
        }
        return switch (t.style()) {
            // The box bottom reaches one tube half height below the apex. At dial 1.0 this is
            // -0.520 - 0.04 ≈ -0.560.
            case TRIANGLE -> triangleSpineOffsetY(g) - RAIL_TUBE_HALF_H * g.tubeScale();
            case SQUARE -> squareChordOffsetY(g) - RAIL_TUBE_HALF_H * g.tubeScale();
            case SIMPLE -> simpleTieBottomY(g);
            case SINGLE_RAIL -> -SINGLE_RAIL_HALF_H;
            case WOODEN -> -WOODEN_DECK_DEPTH * g.tubeScale();
            case IBOX -> -0.185f * g.tubeScale();
            case WATER -> waterTroughFloorY(g);
            case WATER_COASTER -> mackUnderRailY(g);
            // Box spine bottom: -0.20 - 0.13 = -0.33 at dial 1.0.
            case BOX -> spineOffsetY(g) - BOX_SPINE_HALF_HEIGHT * g.tubeScale();
            // Default spine cylinder bottom: -0.20 - 0.10 = -0.30 at dial 1.0.
            default    -> spineOffsetY(g) - spineRadius(g);
        };
    }

    /** Apex depth of the triangle below the rails (√3 × rail half offset), flattened on wider gauges. */
    public static float triangleSpineOffsetY(TrackGauge g) {
        float factor = 1.00f;
        // Only gauges equal to the MEDIUM or WIDE constants are flattened; every other gauge keeps
        // factor 1.0.
        if (g.equals(TrackGauge.MEDIUM)) {
            factor = 0.90f;
        } else if (g.equals(TrackGauge.WIDE)) {
            factor = 0.80f;
        }
        // 1.7320508 is √3. With half offset 0.30 and factor 1.0 the apex sits at about -0.520.
        return -railHalfOffset(g) * 1.7320508f * factor;
    }

    /** Depth of the square's lower chord (2·rail half offset), flattened on wider gauges. */
    public static float squareChordOffsetY(TrackGauge g) {
        float factor = 1.00f;
        if (g.equals(TrackGauge.MEDIUM)) {
            factor = 0.90f;
        } else if (g.equals(TrackGauge.WIDE)) {
            factor = 0.80f;
        }
        // With half offset 0.30 and factor 1.0 the chord sits at -0.60.
        return -2f * railHalfOffset(g) * factor;
    }

    // --- Simple rails ---

    /** Scale of each simple rail tube relative to the regular rail tube. */
    public static final float SIMPLE_RAIL_TUBE_SCALE = 0.6f;

    /** Tie spacing along the track. */
    public static final float SIMPLE_TIE_INTERVAL = 0.33f;

    /** Half the tie's height. */
    public static final float SIMPLE_TIE_HALF_H = 0.018f;

    /** Tie length along the track and its overhang past each rail centre. */
    public static final float SIMPLE_TIE_LENGTH = 0.1f;
    public static final float SIMPLE_TIE_OVERHANG = 0.08f;

    /**
     * 0.04 × 0.6 = 0.024 at dial 1.0.
     */
    public static float simpleRailTubeHalfW(TrackGauge g) {
        return RAIL_TUBE_HALF_W * SIMPLE_RAIL_TUBE_SCALE * g.tubeScale();
    }

    public static float simpleRailTubeHalfH(TrackGauge g) {
        return RAIL_TUBE_HALF_H * SIMPLE_RAIL_TUBE_SCALE * g.tubeScale();
    }

    public static float simpleTieBottomY(TrackGauge g) {
        // Tie bottom is the tube half height plus a fixed 0.036 drop: -(0.024 + 0.036) = -0.060 at
        // dial 1.0.
        return -(simpleRailTubeHalfH(g) + 0.036f * g.tubeScale());
    }

    // == Box track ==

    /** HALF the spine box's lateral thickness. */
    public static final float BOX_SPINE_HALF_WIDTH = 0.12f;
    /** HALF the spine box's height. */
    public static final float BOX_SPINE_HALF_HEIGHT = 0.13f;
    /** Wing-plate spacing and panel thickness. */
    public static final float WING_PLATE_INTERVAL = 0.9f;
    public static final float WING_PLATE_THICK = 0.03f;
    /** Rivet spacing and radius. */
    public static final float BOX_RIVET_INTERVAL = 0.45f;
    public static final float BOX_RIVET_RADIUS = 0.02f;

    // --- Wooden track ---

    public static final float WOODEN_BOARD_THICK = 0.05f;
    public static final float WOODEN_BOARD_PITCH = 0.17f;
    public static final float WOODEN_BOARD_GAP = 0.035f;
    public static final float WOODEN_SLEEPER_INTERVAL = 0.7f;
    public static final float WOODEN_SLEEPER_LENGTH = 0.18f;
    public static final float WOODEN_SLEEPER_THICK = 0.05f;
    public static final float TIE_INTERVAL = 1.0f;

    /** The deck's vertical reach below the rail tubes. */
    public static final float WOODEN_DECK_DEPTH = 0.12f;
    /** Lateral platform reach past the rails. */
    public static final float WOODEN_PLATFORM_REACH = 0.30f;

    // --- Triangle / square lattice ---

    public static final float TRI_MEMBER_RADIUS = 0.04f;
    public static final float TRI_LATTICE_INTERVAL = 0.60f;
    public static final float SQUARE_MEMBER_RADIUS = 0.04f;
    public static final float SQUARE_LATTICE_INTERVAL = 0.60f;

    // == I-Box track ==

    /** HALF the I-beam flange's lateral extent. */
    public static final float IBOX_RAIL_FLANGE_HALF_W = 0.07f;
    /** Flange plate thickness and web half-width. */
    public static final float IBOX_RAIL_FLANGE_THICK = 0.025f;
    public static final float IBOX_RAIL_WEB_HALF_W = 0.022f;
    /** HALF the rail's vertical extent. */
    public static final float IBOX_RAIL_HALF_H = 0.085f;
    public static final float IBOX_TIE_INTERVAL = 0.8f;
    public static final float IBOX_TIE_LENGTH = 0.16f;
    public static final float IBOX_TIE_HALF_H = 0.055f;
    public static final float IBOX_TIE_DROP = 0.13f;
    public static final float IBOX_MOUNT_HALF_H = 0.11f;
    public static final float IBOX_MOUNT_LENGTH = 0.24f;

    // == Single rail ==

    public static final float SINGLE_RAIL_FLANGE_HALF_W = 0.16f;
    public static final float SINGLE_RAIL_FLANGE_THICK = 0.045f;
    public static final float SINGLE_RAIL_WEB_HALF_W = 0.05f;
    public static final float SINGLE_RAIL_HALF_H = 0.18f;

    // == LSM launch fins ==

    public static final float LSM_FIN_LENGTH = 0.22f;
    public static final float LSM_FIN_HEIGHT = 0.3f;
    public static final float LSM_FIN_THICKNESS = 0.04f;
    public static final float LSM_FIN_INTERVAL = 0.3f;
    public static final float LSM_FIN_LATERAL_OFFSET = 0.04f;
    public static final float LSM_PLATE_HALF_WIDTH = 0.1f;
    public static final float LSM_PLATE_HALF_HEIGHT = 0.03f;

    // == Brake tyres ==

    public static final float BRAKE_TYRE_RADIUS = 0.14f;
    public static final float BRAKE_TYRE_WIDTH = 0.08f;
    public static final float BRAKE_TYRE_INTERVAL = 1.5f;
    public static final float BRAKE_TYRE_SPIN_RATE_RAD_S = 6.0f;
    public static final float BRAKE_TYRE_LATERAL_OFFSET = 0.13f;
    public static final float BRAKE_TYRE_Y_OFFSET = -0.04f;
    public static final float BRAKE_MOUNT_LENGTH = 0.18f;
    public static final float BRAKE_MOUNT_HEIGHT = 0.18f;
    public static final float BRAKE_MOUNT_HALF_WIDTH = 0.06f;
    public static final float BRAKE_AXLE_RADIUS = 0.02f;

    // --- WATER TRACK — a trough with two side walls ---

    /** Channel half-width at dial 1.0. */
    public static final float WATER_CHANNEL_HALF_W = 0.55f;
    /** Wall thickness. */
    public static final float WATER_WALL_THICK = 0.06f;
    /** Wall height above the rails. */
    public static final float WATER_WALL_RIM = 0.12f;
    /** Trough depths per water gauge. */
    public static final float WATER_TROUGH_DEPTH_FLUME = 0.495f;
    public static final float WATER_TROUGH_DEPTH_BOAT = 0.385f;
    public static final float WATER_TROUGH_DEPTH_RAPIDS = 0.825f;
    public static final float WATER_FLAT_SIN = 0.0872f;

    // --- Mack-style outer tubes ---

    public static final float MACK_OUTER_LATERAL = 0.52f;
    public static final float MACK_OUTER_RISE = 0.35f;
    public static final float MACK_OUTER_RADIUS = 0.034f;
    public static final float MACK_TIE_INTERVAL = 0.45f;
    public static final float MACK_TIE_THICK = 0.05f;
    public static final float MACK_RUNG_HALF_H = 0.026f;
    public static final int MACK_DISH_SEGMENTS = 5;
    public static final float MACK_DISH_PLATE_W = 0.1f;

    // --- WATER COASTER ---

    /** Waterline height above the rail centreline. */
    public static final float WATER_COASTER_WATERLINE_Y = 0.30f;
    /** Trough depth below the rail centreline. */
    public static final float WATER_COASTER_TROUGH_DEPTH = 0.95f;
    /** Channel half-width. */
    public static final float WATER_COASTER_CHANNEL_HALF_W = 1.15f;
    /** Apron span at each bay end. */
    public static final float WATER_COASTER_APRON_LEN = 4.0f;

    // --- Lift channel ---

    public static final float LIFT_CHANNEL_TROUGH_HALF_W = 0.052f;
    public static final float LIFT_CHANNEL_WALL_THK = 0.028f;

    public static float waterChannelHalfWidth(TrackGauge g) {
        // Matched by gauge id string. The "water_coaster" channel is a fixed 1.15 that ignores the
        // width dial.
        if ("water_coaster".equals(g.id())) return WATER_COASTER_CHANNEL_HALF_W;
        return WATER_CHANNEL_HALF_W * g.widthScale();
    }

    /** Trough depth below the rail centreline for the water gauge. */
    public static float waterTroughDepth(TrackGauge g) {
        // Depths are not dialed. Any unlisted id falls back to the flume depth.
        return switch (g.id()) {
            case "boat" -> WATER_TROUGH_DEPTH_BOAT;
            case "rapids" -> WATER_TROUGH_DEPTH_RAPIDS;
            case "water_coaster" -> WATER_COASTER_TROUGH_DEPTH;
            default -> WATER_TROUGH_DEPTH_FLUME;
        };
    }

    /** Waterline height above the rail centreline; only the water coaster raises it. */
    public static float waterlineOffsetY(TrackGauge g) {
        return "water_coaster".equals(g.id()) ? WATER_COASTER_WATERLINE_Y : 0f;
    }

    /** Sampling distance used when measuring the water surface angle. */
    public static float waterAngleSampleDist(TrackGauge g) {
        return switch (g.id()) {
            case "boat" -> 2.5f;
            case "rapids" -> 2.5f;
            case "water_coaster" -> 1.5f;
            default -> 1.0f;
        };
    }

    public static float waterTroughFloorY(TrackGauge g) {
        // Floor is the depth plus one wall thickness. Flume at dial 1.0 gives -(0.495 + 0.06) =
        // -0.555, and "water_coaster" gives -(0.95 + 0.06) = -1.01.
        return -(waterTroughDepth(g) + WATER_WALL_THICK * g.tubeScale());
    }

    public static float mackOuterLateral(TrackGauge g) {
        return MACK_OUTER_LATERAL * g.widthScale();
    }

    public static float mackOuterRiseY(TrackGauge g) {
        return MACK_OUTER_RISE * g.tubeScale();
    }

    public static float mackOuterRadius(TrackGauge g) {
        return MACK_OUTER_RADIUS * g.tubeScale();
    }

    public static float mackUnderRailY(TrackGauge g) {
        // At dial 1.0: -(0.04 + 0.052) = -0.092.
        return -(railTubeHalfH(g) + 0.052f * g.tubeScale());
    }

    public static float waterCoasterChannelHalfWidth(TrackGauge g) {
        return waterChannelHalfWidth(g);
    }

    public static float waterCoasterTroughFloorY(TrackGauge g) {
        return waterTroughFloorY(g);
    }

    /** Wall top: a rim above the waterline or above the Mack tubes, whichever is higher. */
    public static float waterCoasterWallTopY(TrackGauge g) {
        // At dial 1.0: fromWater = 0.30 + 0.12 = 0.42 and overDish = 0.35 + 0.034 + 0.12 = 0.504.
        float fromWater = WATER_COASTER_WATERLINE_Y + WATER_WALL_RIM * g.tubeScale();
        float overDish = mackOuterRiseY(g) + mackOuterRadius(g) + WATER_WALL_RIM * g.tubeScale();
        return Math.max(fromWater, overDish);
    }

    /**
     * Static holder only; no instances.
     */
    private TrackGeometry() {}
}
