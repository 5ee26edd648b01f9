/*
 * Builds render geometry for one cubic Hermite track segment by sampling the spline, placing
 * cross-sections in the sampled right/up frame and writing quads to a VertexConsumer. The public
 * emitRails, emitSpine, emitCrossTies and cap methods switch on TrackStyle and hand off to shared
 * builders: elliptical and round tubes, rectangular plates, boxes, cylinders, discs and gussets.
 * Every builder ends in emitQuadUV and vertex, which write four vertices with colour, UV, overlay,
 * light and a pose-transformed normal. Continuous members sample evenly in t and meter V by arc
 * length, while ties, rivets and water tiles are spaced by arc length via
 * SplineArcLength.tAtLength. The water-surface and foam passes each rebuild a private WaterProfile
 * per call, and only constants are kept between calls.
 */
package com.privovo.mccoasters.client;

import com.privovo.mccoasters.math.CubicHermiteSpline;
import com.privovo.mccoasters.math.LightRamp;
import com.privovo.mccoasters.math.SplineArcLength;
import com.privovo.mccoasters.math.SplineFrame;
import com.privovo.mccoasters.math.WaterFlowTime;
import com.privovo.mccoasters.track.TrackGauge;
import com.privovo.mccoasters.track.TrackGeometry;
import com.privovo.mccoasters.track.TrackStyle;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Mesh emitter shared by the spline track renderers.
 * Turns a Hermite segment (two control points and two tangents) plus its precomputed
 * {@link SplineFrame.Cache} and {@link SplineArcLength.LookupTable} into quads on the
 * supplied {@link VertexConsumer}: rails, spines, cross-ties, water troughs and surfaces,
 * and end caps for every {@link TrackStyle}.
 *
 * <p>Tubes are 8-sided rings built in the frame's {@code right}/{@code up} plane; V along
 * rails, spines and plates is the arc length divided by {@link #V_PER_METER}.
 */
public final class SplineRibbonMesh {

    /** Perpendicular distance from the spine to each rail. */
    public static final float RAIL_HALF_OFFSET = 0.30f;
    /** Half-width of each rail cross-section along the right axis. */
    public static final float RAIL_TUBE_HALF_W = 0.04f;
    /** Half-height of each rail cross-section along the up axis. */
    public static final float RAIL_TUBE_HALF_H = 0.04f;
    /** Arc length (blocks) per unit of texture V. */
    private static final float V_PER_METER = 2.0f;

    /**
     * Only static emitters live here, so the private constructor prevents instances.
     */
    private SplineRibbonMesh() {}

    /**
     * Two rails along the spline, each an 8-sided tube offset to either side of the spine.
     *
     * @param cons     vertex consumer
     * @param matrix   position matrix supplied by the renderer
     * @param pose     current PoseStack pose (for normal transform)
     * @param pFrom    Hermite control point at t=0
     * @param mFrom    Hermite tangent (scaled) at t=0
     * @param pTo      Hermite control point at t=1
     * @param mTo      Hermite tangent (scaled) at t=1
     * @param frames   precomputed frames along the spline
     * @param arc      arc-length lookup table for V metering
     * @param samples  number of segments
     * @param rgba     RGBA in [0,1] for the vertex colors
     * @param packedLight packed light value
     */
    public static void emitRails(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                 Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                 SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                 int samples, float[] rgba, int packedLight) {
        // The shortest overload fixes the gauge to NARROW, and the next overload then fixes the
        // style to SKELETON.
        emitRails(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc,
                samples, rgba, packedLight, TrackGauge.NARROW);
    }

    /** Rails at the given gauge, in the {@link TrackStyle#SKELETON} style. */
    public static void emitRails(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                 Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                 SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                 int samples, float[] rgba, int packedLight, TrackGauge gauge) {
        // Passes SKELETON, which falls through to the default two-tube branch below.
        emitRails(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc,
                samples, rgba, packedLight, gauge, TrackStyle.SKELETON);
    }

    /** {@link TrackStyle}-aware rails. The water style draws none; the I-box style draws two
     *  I-beams and the single-rail style one centred I-beam instead of the tube rails; the
     *  water-coaster style adds a pair of outer rails. */
    public static void emitRails(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                 Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                 SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                 int samples, float[] rgba, int packedLight, TrackGauge gauge,
                                 TrackStyle style) {
        // Returns before any geometry. For this style the trough and its caps come from emitSpine
        // and emitSpineCapAt.
        if (style == TrackStyle.WATER) return;               // the water style draws no rails
        if (style == TrackStyle.IBOX) {
            // Two I-beams side by side, one per rail position.
            float off = TrackGeometry.railHalfOffset(gauge);
            // All four I-beam sizes scale with tubeScale, while the lateral position comes from
            // railHalfOffset, so the beams sit where tube rails would. At tubeScale 1 each beam is
            // 0.17 tall (2 × 0.085) and 0.14 wide (2 × 0.07).
            float fhw  = 0.07f  * gauge.tubeScale();   // flange half-width
            float ft   = 0.025f * gauge.tubeScale();   // flange plate thickness
            float whw  = 0.022f * gauge.tubeScale();   // web half-width
            float hh   = 0.085f * gauge.tubeScale();   // beam half-height
            // Left beam at -off, then the right beam at +off. Each call builds three independent
            // plates via emitIBeam.
            emitIBeam(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc,
                    samples, -off, hh, fhw, ft, whw, rgba, packedLight);
            emitIBeam(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc,
                    samples, +off, hh, fhw, ft, whw, rgba, packedLight);
            return;
        }
        // Unlike IBOX, these sizes are fixed and ignore the gauge: overall height 0.36, flange
        // width 0.32, flange thickness 0.045 and web half-width 0.05. emitRailCapAt repeats the
        // same four numbers, so the beam and its caps must be changed together.
        if (style == TrackStyle.SINGLE_RAIL) {
            // A single, larger I-beam centred on the spine.
            emitIBeam(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc,
                    samples, 0.0f, 0.18f, 0.16f, 0.045f, 0.05f, rgba, packedLight);
            return;
        }
        // Every remaining style gets two elliptical tubes at ±off. The half-width and half-height
        // come from the gauge and can differ, which is why emitRail takes both.
        float off = TrackGeometry.railHalfOffset(gauge);
        float tw = TrackGeometry.railTubeHalfW(gauge);
        float th = TrackGeometry.railTubeHalfH(gauge);
        // Simple-style rails use a slimmer tube.
        if (style == TrackStyle.SIMPLE) {
            // SIMPLE swaps only the cross-section and keeps the offset and height. emitRailCapAt
            // applies the same override so the end discs match the slimmer tube.
            tw = TrackGeometry.simpleRailTubeHalfW(gauge);
            th = TrackGeometry.simpleRailTubeHalfH(gauge);
        }
        // A zero offset puts the tube centres on the spline's right axis. Ties and struts
        // elsewhere attach at -railTubeHalfH as the rail underside, which holds only while this
        // stays zero.
        float railY = 0.0f;                                   // rails at rail-bed level
        emitRail(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc,
                samples, -off, railY, tw, th, rgba, packedLight);
        emitRail(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc,
                samples, +off, railY, tw, th, rgba, packedLight);
        // Water coaster: a second, larger-radius outer rail raised on each side.
        if (style == TrackStyle.WATER_COASTER) {
            // The outer rails are round, since oR serves as both half-width and half-height, and
            // they are raised by oY along up. emitMackDishPlate curves out to this same lateral
            // and rise, and emitRailCapAt caps the rails with the same three values.
            float oLat = TrackGeometry.mackOuterLateral(gauge);
            float oY   = TrackGeometry.mackOuterRiseY(gauge);
            float oR   = TrackGeometry.mackOuterRadius(gauge);
            emitRail(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc,
                    samples, -oLat, oY, oR, oR, rgba, packedLight);
            emitRail(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc,
                    samples, +oLat, oY, oR, oR, rgba, packedLight);
        }
    }

    /** I-beam cross-section: a top flange plate, a bottom flange plate, and a web slab joining
     *  them, each emitted as its own plate. {@code sideOffset} is the lateral offset from the
     *  spine; {@code halfH} the overall half-height; {@code flangeHalfW} / {@code flangeThick}
     *  the flange half-width/thickness; {@code webHalfW} the web's half-thickness. */
    public static void emitIBeam(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                 Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                 SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                 int samples, float sideOffset, float halfH, float flangeHalfW,
                                 float flangeThick, float webHalfW,
                                 float[] rgba, int packedLight) {
        // Each flange centre sits half a thickness inside the overall half-height, so its outer
        // face lands exactly at ±halfH. For the IBOX beam at tubeScale 1 this gives halfH 0.085
        // and flangeThick 0.025, so the centre is 0.0725 and the flange spans 0.06 to 0.085.
        float flangeCY = halfH - flangeThick * 0.5f;
        // Top + bottom flange plates.
        emitFlatPlateAlongSpline(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc,
                samples, sideOffset, flangeCY, flangeHalfW, flangeThick * 0.5f, rgba, packedLight);
        // Bottom flange, mirrored through the beam centre at -flangeCY with the same width and
        // thickness.
        emitFlatPlateAlongSpline(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc,
                samples, sideOffset, -flangeCY, flangeHalfW, flangeThick * 0.5f, rgba, packedLight);
        // Web slab spanning between the flanges.
        float webHalfH = halfH - flangeThick;
        // The web's half-height stops at the flanges' inner faces: 0.085 − 0.025 = 0.06 in the
        // IBOX example. When the flanges fill the whole height the web is skipped rather than
        // drawn with zero or negative height.
        if (webHalfH > 0.0001f) {
            // The web is centred on the beam axis. webHalfW is its half-thickness across right,
            // and webHalfH spans up and down.
            emitFlatPlateAlongSpline(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc,
                    samples, sideOffset, 0.0f, webHalfW, webHalfH, rgba, packedLight);
        }
    }

    /** Central spine, built as a circular tube (round cross-section). */
    public static void emitSpine(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                 Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                 SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                 int samples, float[] rgba, int packedLight) {
        // Defaults the gauge to NARROW, then the style to SKELETON through the next overload.
        emitSpine(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc,
                samples, rgba, packedLight, TrackGauge.NARROW);
    }

    /** Spine at the given gauge, in the {@link TrackStyle#SKELETON} style. */
    public static void emitSpine(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                 Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                 SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                 int samples, float[] rgba, int packedLight, TrackGauge gauge) {
        // SKELETON is not matched by any branch below, so it takes the default round spine tube.
        emitSpine(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc,
                samples, rgba, packedLight, gauge, TrackStyle.SKELETON);
    }

    /** {@link TrackStyle}-aware spine. The I-box, single-rail, simple and water-coaster styles
     *  draw no spine; the square style draws two lower chords; the box style a closed box
     *  girder with rivets; the water style its open trough. */
    public static void emitSpine(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                 Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                 SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                 int samples, float[] rgba, int packedLight, TrackGauge gauge,
                                 TrackStyle style) {
        // These styles draw no central member. emitSpineCapAt skips the same three styles, so no
        // caps appear at their ends either.
        if (style == TrackStyle.IBOX || style == TrackStyle.SINGLE_RAIL
                || style == TrackStyle.SIMPLE) return;       // no central spine
        // SQUARE replaces the spine with two round chord tubes at chordY under the rail lines.
        // emitSquareLattice puts its lower corners at the same chordY and offset, so its verticals
        // and diagonals meet these tubes.
        if (style == TrackStyle.SQUARE) {
            // Two lower chord tubes, one under each rail at the chord height.
            float chordY = TrackGeometry.squareChordOffsetY(gauge);
            // The chord radius matches the lattice member radius of 0.04 × tubeScale and the
            // SQUARE disc caps in emitSpineCapAt.
            float r      = 0.04f * gauge.tubeScale();
            float off    = TrackGeometry.railHalfOffset(gauge);
            emitRail(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc,
                    samples, -off, chordY, r, r, rgba, packedLight);
            emitRail(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc,
                    samples, +off, chordY, r, r, rgba, packedLight);
            return;
        }
        // BOX draws a closed rectangular girder centred on the spine height. Its width scales with
        // widthScale and its height with tubeScale.
        if (style == TrackStyle.BOX) {
            // Closed rectangular box girder at the spine height, with rivets down each side.
            float hw = 0.12f * gauge.widthScale();
            // The 0.12 and 0.13 factors are repeated in emitWingPlateTies and in the BOX cap of
            // emitSpineCapAt, so changing them here alone misaligns the gussets and end faces.
            float hh = 0.13f * gauge.tubeScale();
            // Uses the overload without a side offset, so the girder is centred laterally on the
            // spline.
            emitFlatPlateAlongSpline(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc,
                    samples, TrackGeometry.spineOffsetY(gauge), hw, hh, rgba, packedLight);
            // Rivets receive the same half-width, so they start exactly on the girder's side
            // faces.
            emitBoxRivets(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc,
                    gauge, rgba, packedLight, hw);
            return;
        }
        // Only the spine tube is drawn here. Its offset and the 0.04 × tubeScale radius match the
        // lattice members and the TRIANGLE disc cap.
        if (style == TrackStyle.TRIANGLE) {
            // Just the central spine; the lattice is emitted by the cross-ties.
            emitTubeAlongSpline(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc,
                    samples, TrackGeometry.triangleSpineOffsetY(gauge),
                    0.04f * gauge.tubeScale(), rgba, packedLight);
        } else if (style == TrackStyle.WATER) {
            // Open-topped, flat-bottomed trough around the spline.
            emitWaterTrough(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc,
                    samples, rgba, packedLight, gauge);
        } else if (style == TrackStyle.WATER_COASTER) {
            // Same effect as the early returns above. The water-coaster trough comes from
            // emitWaterCoasterTrough.
            return;                                          // no spine for the water coaster
        } else {
            // Default round spine. emitVTruss attaches its struts at spineOffsetY + spineRadius,
            // which is the top of this tube.
            emitTubeAlongSpline(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc,
                    samples, TrackGeometry.spineOffsetY(gauge),
                    TrackGeometry.spineRadius(gauge), rgba, packedLight);
        }
    }

    /** Water trough cross-section: a floor plate below the spline plus two side walls rising
     *  from the floor to {@code rim} above rail level, each emitted as its own plate. */
    private static void emitWaterTrough(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                         Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                         SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                         int samples, float[] rgba, int packedLight,
                                         TrackGauge gauge) {
        // Cross-section measured from rail level: the floor top sits depth below the rails, and
        // the walls rise rim above them. Wall and floor share one thickness.
        float insideHalfW = TrackGeometry.waterChannelHalfWidth(gauge);
        float wall  = 0.06f * gauge.tubeScale();             // wall/floor thickness
        float rim   = 0.12f * gauge.tubeScale();             // side-wall height above the rails
        float depth = TrackGeometry.waterTroughDepth(gauge); // rail level -> floor top
        // Floor: spans both walls.
        emitFlatPlateAlongSpline(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc,
                samples, 0.0f, -depth - wall * 0.5f, insideHalfW + wall, wall * 0.5f, rgba, packedLight);
        // Side walls: from the floor top up to the rim.
        float wallCY = (-depth + rim) * 0.5f;
        float wallHH = (depth + rim) * 0.5f;
        // Left wall first, then right. Each is centred half a thickness outside insideHalfW, so
        // its inner face is at ±insideHalfW.
        for (float sign : new float[]{-1f, +1f}) {
            emitFlatPlateAlongSpline(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc,
                    samples, sign * (insideHalfW + wall * 0.5f), wallCY, wall * 0.5f, wallHH, rgba, packedLight);
        }
    }

    /** Water-coaster trough cross-section: a floor plate at the trough floor height plus two
     *  side walls from the floor up to the wall top. */
    public static void emitWaterCoasterTrough(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                              Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                              SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                              int samples, float[] rgba, int packedLight,
                                              TrackGauge gauge) {
        // Unlike emitWaterTrough, floorY and rimY come straight from the gauge as heights along
        // up, not as depths below the rails.
        float insideHalfW = TrackGeometry.waterCoasterChannelHalfWidth(gauge);
        float wall        = 0.06f * gauge.tubeScale();      // wall/floor thickness
        float floorY      = TrackGeometry.waterCoasterTroughFloorY(gauge);
        float rimY        = TrackGeometry.waterCoasterWallTopY(gauge);
        // floorY is the floor plate's bottom face: the plate centre sits half a wall thickness
        // above it, so the plate spans floorY to floorY + wall.
        emitFlatPlateAlongSpline(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc,
                samples, 0.0f, floorY + wall * 0.5f, insideHalfW + wall, wall * 0.5f, rgba, packedLight);
        // Side walls: from the floor top up to the rim.
        float wallBotY = floorY + wall;
        // The walls start at the floor's top face (wallBotY) and end at rimY. For example, floorY
        // -0.5, wall 0.06 and rimY 0.2 give a centre of -0.12 and a half-height of 0.32.
        float wallCY   = (wallBotY + rimY) * 0.5f;
        float wallHH   = (rimY - wallBotY) * 0.5f;
        // Both walls are placed with their inner faces at ±insideHalfW, matching the floor's
        // half-width of insideHalfW + wall. emitWaterCoasterApron repeats this layout for its
        // straight extension.
        for (float sign : new float[]{-1f, +1f}) {
            emitFlatPlateAlongSpline(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc,
                    samples, sign * (insideHalfW + wall * 0.5f), wallCY, wall * 0.5f, wallHH,
                    rgba, packedLight);
        }
    }

    /** Per-sample water surface data along one segment. */
    private static final class WaterProfile {
        /**
         * Spline positions at each surface sample. Every array in this holder has one entry per
         * sample, n = tiles + 1, in arc order.
         */
        final Vector3f[] p;
        /**
         * Horizontal unit vector across the track at each sample, used to level pool surfaces.
         */
        final Vector3f[] rightH;
        /**
         * Left end of the surface cross-section at each sample: level for pools, following the
         * track frame for the sloped film.
         */
        final Vector3f[] leftEdge;
        final Vector3f[] rightEdge;
        /**
         * Frame up at each sample, used to lift foam layers off the surface.
         */
        final Vector3f[] up;
        /**
         * Foam strength per sample. It is zero everywhere when suppressDry is set, otherwise 0..1
         * apart from boosts larger than 1.
         */
        final float[] foam;
        /**
         * Whether a sample is wet. Quads are drawn only where both ends are wet.
         */
        final boolean[] hasWater;

        WaterProfile(Vector3f[] p, Vector3f[] rightH, Vector3f[] leftEdge, Vector3f[] rightEdge, Vector3f[] up,
                     float[] foam, boolean[] hasWater) {
            this.p = p;
            this.rightH = rightH;
            this.leftEdge = leftEdge;
            this.rightEdge = rightEdge;
            this.up = up;
            this.foam = foam;
            this.hasWater = hasWater;
        }
    }

    /** Samples the water surface once per {@link #WATER_SURFACE_TILE_M} of arc. Samples in a pool
     *  get a level surface at the pool height (across the horizontal right axis); the rest get a
     *  film riding the trough floor. Also computes the per-sample foam strength and whether a
     *  sample carries water at all ({@code suppressDry} keeps only the pool samples). */
    private static WaterProfile waterProfile(Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                             SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                             TrackGauge gauge, float poolYStart, float poolYEnd,
                                             boolean suppressDry, float foamBoostStart, float foamBoostEnd) {
        // Tile count is round(total / 1.0), at least 1, and samples sit at s = total·j/tiles. For
        // example, total 7.6 gives 8 tiles and 9 samples 0.95 apart, and total 0.3 still gives one
        // tile with two end samples.
        float total = arc.totalLength();
        int tiles = Math.max(1, Math.round(total / WATER_SURFACE_TILE_M));
        int n = tiles + 1;
        // Built with the same tile count, so flat[j] refers to the same arc position as p[j].
        boolean[] flat = waterFlatSamples(frames, arc, tiles);
        Vector3f[] p = new Vector3f[n];
        Vector3f[] right = new Vector3f[n];
        Vector3f[] rightH = new Vector3f[n];
        Vector3f[] up = new Vector3f[n];
        float[] pitchSin = new float[n];
        for (int j = 0; j < n; j++) {
            float t = SplineArcLength.tAtLength(arc, total * j / tiles);
            p[j] = CubicHermiteSpline.position(pFrom, mFrom, pTo, mTo, t);
            SplineFrame.Frame f = SplineFrame.at(frames, t);
            right[j] = f.right();
            up[j] = f.up();
            // The tangent's vertical component, compared below against 0.0872, the pitch threshold
            // stated for waterFlatSamples.
            pitchSin[j] = f.tangent().y;
            Vector3f rh = new Vector3f(right[j].x, 0f, right[j].z);
            // Projects right onto the horizontal plane so pools stay level on banked track. If
            // right is nearly vertical (about 90° of bank), the projection collapses and +X is
            // used instead.
            rightH[j] = rh.lengthSquared() > 1e-6f ? rh.normalize() : new Vector3f(1f, 0f, 0f);
        }
        boolean[] isPool = new boolean[n];
        float[] poolWorldY = new float[n];
        // In suppressDry mode, only runs reaching in from the segment ends can hold water, and
        // only when a pool level is given for that end.
        if (suppressDry) {
            // Only the runs at either end lying within reach of the given pool levels.
            if (!Float.isNaN(poolYStart)) {
                // Walks forward from the first sample while it stays within WATER_EXTEND_RISE
                // (0.25) of poolYStart, above or below. The walk stops at the first sample out of
                // reach, so a later dip back to that height is not wet. NaN means no pool at this
                // end.
                for (int k = 0; k < n && Math.abs(p[k].y - poolYStart) <= WATER_EXTEND_RISE; k++) {
                    isPool[k] = true;
                    poolWorldY[k] = poolYStart;
                }
            }
            if (!Float.isNaN(poolYEnd)) {
                // Same walk backward from the last sample against poolYEnd. Because it runs
                // second, it overwrites the level of any sample both walks reach.
                for (int k = n - 1; k >= 0 && Math.abs(p[k].y - poolYEnd) <= WATER_EXTEND_RISE; k--) {
                    isPool[k] = true;
                    poolWorldY[k] = poolYEnd;
                }
            }
        } else {
            // Flat samples are pools at their own height.
            for (int jf = 0; jf < n; jf++) {
                if (flat[jf]) {
                    isPool[jf] = true;
                    poolWorldY[jf] = p[jf].y;
                }
            }
            // Each sloped run extends the neighbouring pool level into it while the run rises away
            // from that pool and stays within reach of its level.
            int j = 0;
            // Scans for maximal runs of non-flat samples [a, b]. Flat samples are skipped one at a
            // time, and the inner for loop advances j to the first flat sample after the run.
            while (j < n) {
                if (flat[j]) {
                    j++;
                    continue;
                }
                int a = j;
                for (; j < n && !flat[j]; j++) {}
                int b = j - 1;
                Float leftY;
                // The pool level on the left of the run is the flat sample just before it. A run
                // that starts at sample 0 instead uses poolYStart, or none when that is NaN.
                if (a > 0) {
                    leftY = p[a - 1].y;
                } else {
                    leftY = Float.isNaN(poolYStart) ? null : Float.valueOf(poolYStart);
                }
                Float rightY;
                // Mirror of the left side: the flat sample after the run, or poolYEnd for a run
                // that reaches the last sample.
                if (b < n - 1) {
                    rightY = p[b + 1].y;
                } else {
                    rightY = Float.isNaN(poolYEnd) ? null : Float.valueOf(poolYEnd);
                }
                if (leftY != null) {
                    // The extension applies only when the run's second sample (or its only one)
                    // climbs more than WATER_POOL_EPS (0.06) above the left level. A run that
                    // falls away from the pool keeps the sloped film.
                    float testL = p[Math.min(a + 1, b)].y;
                    if (testL > leftY + WATER_POOL_EPS) {
                        // Marks samples from the run start while they stay at most 0.25 above the
                        // pool. For example, with leftY 10, samples at 10.1 and 10.2 join the pool
                        // at level 10, and the walk stops at the first sample above 10.25.
                        for (int k = a; k <= b && p[k].y <= leftY + WATER_EXTEND_RISE; k++) {
                            isPool[k] = true;
                            poolWorldY[k] = leftY;
                        }
                    }
                }
                if (rightY != null) {
                    // Mirrored test and walk from the run's far end against the right pool level.
                    // It runs after the left pass, so its level wins where both reach.
                    float testR = p[Math.max(b - 1, a)].y;
                    if (testR > rightY + WATER_POOL_EPS) {
                        for (int k = b; k >= a && p[k].y <= rightY + WATER_EXTEND_RISE; k--) {
                            isPool[k] = true;
                            poolWorldY[k] = rightY;
                        }
                    }
                }
            }
        }
        float halfW = TrackGeometry.waterChannelHalfWidth(gauge);
        // The sloped film covers 94% of the channel half-width, so its edges stay slightly inside
        // the trough walls.
        float tw = halfW * WATER_CHUTE_FILL_FRAC;
        // The film height along up is the trough floor (-depth) plus WATER_FILM (0.1), so sloped
        // water rides just above the floor.
        float floorY = -TrackGeometry.waterTroughDepth(gauge) + WATER_FILM;
        float wlOff = TrackGeometry.waterlineOffsetY(gauge);
        Vector3f[] leftEdge = new Vector3f[n];
        Vector3f[] rightEdge = new Vector3f[n];
        for (int k = 0; k < n; k++) {
            if (isPool[k]) {
                // Pool samples sit level in world Y at the pool height plus the waterline offset,
                // spread along the horizontal rightH over the full half-width. They stay flat even
                // where the track pitches or banks under them.
                Vector3f c = new Vector3f(p[k].x, poolWorldY[k] + wlOff, p[k].z);
                leftEdge[k] = new Vector3f(c).fma(-halfW, rightH[k]);
                rightEdge[k] = new Vector3f(c).fma(halfW, rightH[k]);
            } else {
                // Film samples follow the track frame: they are offset along up and spread ±tw
                // along right, so they tilt with the track.
                Vector3f c = new Vector3f(p[k]).fma(floorY, up[k]);
                leftEdge[k] = new Vector3f(c).fma(-tw, right[k]);
                rightEdge[k] = new Vector3f(c).fma(tw, right[k]);
            }
        }
        // The RAPIDS gauge raises every sample to at least RAPIDS_FOAM_BASE below.
        boolean rapids = gauge.equals(TrackGauge.RAPIDS);
        float[] foam = new float[n];
        if (!suppressDry) {
            for (int k = 0; k < n; k++) {
                // Slope foam ramps linearly from 0 at a pitch sine of 0.0872 to 1 at 0.5872 (range
                // 0.5), clamped to 0..1. For example, |pitchSin| 0.3372 gives 0.5.
                float slopeFoam = Math.max(0f, Math.min(1f, (Math.abs(pitchSin[k]) - 0.0872f) / FOAM_SLOPE_RANGE));
                float f;
                // A pool level carried over a slope gets full foam, sloped film gets slope foam,
                // and a flat pool gets none.
                if (isPool[k] && !flat[k]) {
                    f = 1f;                                  // pool level extended over a slope
                } else if (!isPool[k]) {
                    f = slopeFoam;
                } else {
                    f = 0f;
                }
                if (rapids) {
                    // Rapids keep at least 0.5 foam, even on flat pools.
                    f = Math.max(f, RAPIDS_FOAM_BASE);
                }
                foam[k] = f;
            }
        }
        // Boosts fade out linearly over FOAM_FADE_M from either end.
        if (!suppressDry && (foamBoostStart > 0f || foamBoostEnd > 0f)) {
            for (int k = 0; k < n; k++) {
                float s = total * k / (n - 1);
                if (foamBoostStart > 0f && s < FOAM_FADE_M) {
                    foam[k] = Math.max(foam[k], foamBoostStart * (1f - s / FOAM_FADE_M));
                }
                float sEnd = total - s;
                if (foamBoostEnd > 0f && sEnd < FOAM_FADE_M) {
                    foam[k] = Math.max(foam[k], foamBoostEnd * (1f - sEnd / FOAM_FADE_M));
                }
            }
        }
        boolean[] hasWater = new boolean[n];
        for (int k = 0; k < n; k++) {
            // Without suppressDry every sample is wet. With it, only the pool samples found above
            // are wet.
            hasWater[k] = suppressDry ? isPool[k] : true;
        }
        return new WaterProfile(p, rightH, leftEdge, rightEdge, up, foam, hasWater);
    }

    /** Water surface quads between consecutive wet samples, normals facing up. */
    public static void emitWaterSurface(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                        Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                        SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                        float[] rgba, LightRamp light, TrackGauge gauge,
                                        float poolYStart, float poolYEnd, boolean suppressDry) {
        // Foam boosts are irrelevant here because this pass reads only the edges and the wet
        // flags.
        WaterProfile prof = waterProfile(pFrom, mFrom, pTo, mTo, frames, arc, gauge,
                poolYStart, poolYEnd, suppressDry, 0f, 0f);
        int n = prof.leftEdge.length;
        for (int i = 1; i < n; i++) {
            // A quad needs both end samples wet, so with suppressDry the dry middle of a segment
            // is left open.
            if (!prof.hasWater[i - 1] || !prof.hasWater[i]) continue;
            // Each quad takes the light at its far sample's fraction i/(n−1) of the segment.
            int packedLight = light.at((float) i / (n - 1));
            Vector3f la = prof.leftEdge[i - 1];
            Vector3f ra = prof.rightEdge[i - 1];
            Vector3f lb = prof.leftEdge[i];
            Vector3f rb = prof.rightEdge[i];
            Vector3f along = new Vector3f(lb).sub(la);
            Vector3f across = new Vector3f(ra).sub(la);
            // The normal is computed from the quad's own edges rather than the frame, because pool
            // quads are level while film quads tilt. It is flipped to face up, and a degenerate
            // quad falls back to +Y.
            Vector3f nrm = new Vector3f(along).cross(across);
            if (nrm.lengthSquared() < 1e-8f) {
                nrm.set(0f, 1f, 0f);
            } else {
                nrm.normalize();
                if (nrm.y < 0f) nrm.negate();
            }
            // Each tile gets a full 0..1 UV, so the texture repeats once per WATER_SURFACE_TILE_M
            // of arc.
            emitQuadUV(cons, matrix, pose, la, ra, rb, lb, 0f, 0f, 1f, 1f, nrm.x, nrm.y, nrm.z, rgba, packedLight);
        }
    }

    /**
     * Settings for one foam pass: scrollT is subtracted from the flow time, tileT is the flow time
     * per V unit, uTileM is the channel width per U tile, alphaMul scales the foam alpha, and
     * foamFilm lifts the layer along up.
     */
    public static record FoamLayer(float scrollT, float tileT, float uTileM, float alphaMul, float foamFilm) {}

    /** Foam films over the water surface, one pass per {@link FoamLayer}. Alpha follows the
     *  per-sample foam strength; V follows the flow time from {@link WaterFlowTime#ramp}. */
    public static void emitWaterFoamLayers(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                            Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                            SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                            LightRamp light,
                                            TrackGauge gauge, float poolYStart, float poolYEnd,
                                            boolean suppressDry, float foamBoostStart, float foamBoostEnd,
                                            float dropTopY, float entryFlowT, boolean entryAtA,
                                            FoamLayer... layers) {
        // Called with the same sampling as emitWaterSurface but with the boosts included. Given
        // the same inputs, the foam quads lie exactly over the surface quads.
        WaterProfile p = waterProfile(pFrom, mFrom, pTo, mTo, frames, arc, gauge,
                poolYStart, poolYEnd, suppressDry, foamBoostStart, foamBoostEnd);
        int n = p.leftEdge.length;
        if (n < 2) return;
        float total = arc.totalLength();
      // Collects the world Y of each sample so WaterFlowTime.ramp can return one flow time per
      // sample, indexed like the profile arrays.
      float[] sampleY = new float[n];
for (int k = 0; k < n; k++) sampleY[k] = p.p[k].y;
        float[] flowT = WaterFlowTime.ramp(sampleY, total, dropTopY, entryFlowT, entryAtA);
        // Each layer is a separate pass over the same profile and flow times, drawn in the order
        // given.
        for (FoamLayer l : layers) {
            emitFoamLayer(cons, matrix, pose, p, flowT, light, gauge, n,
                    l.scrollT(), l.tileT(), l.uTileM(), l.alphaMul(), l.foamFilm());
        }
    }

    /** One foam layer: the surface quads lifted {@code foamFilm} along up, white with the foam
     *  alpha, U spanning the channel width in {@code uTileM} tiles. */
    private static void emitFoamLayer(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                           WaterProfile p, float[] flowT,
                                           LightRamp light, TrackGauge gauge,
                                           int n, float scrollT, float tileT, float uTileM,
                                           float alphaMul, float foamFilm) {
        // Number of U tiles across the channel. For example, a half-width of 0.5 with uTileM 4
        // gives a U span of 0.25.
        float uSpan = (2f * TrackGeometry.waterChannelHalfWidth(gauge)) / uTileM;
        // One colour array is reused across quads, and only its alpha changes per quad.
        float[] rgba = new float[]{1f, 1f, 1f, 1f};
        for (int i = 1; i < n; i++) {
            if (!p.hasWater[i - 1] || !p.hasWater[i]) continue;
            // Foam strength of a quad is the mean of its two samples. Quads below 0.04 are
            // skipped.
            float fAvg = 0.5f * (p.foam[i - 1] + p.foam[i]);
            if (fAvg < 0.04f) continue;
            // Alpha is capped at 0.9 before the layer multiplier is applied. For example, foam 1
            // with alphaMul 0.5 gives 0.45.
            rgba[3] = Math.min(0.9f, fAvg) * alphaMul;
            // Each corner is lifted along its own sample's up, so the film keeps a constant gap
            // above both pool and film surfaces.
            Vector3f la = new Vector3f(p.leftEdge[i - 1]).fma(foamFilm, p.up[i - 1]);
            Vector3f ra = new Vector3f(p.rightEdge[i - 1]).fma(foamFilm, p.up[i - 1]);
            Vector3f rb = new Vector3f(p.rightEdge[i]).fma(foamFilm, p.up[i]);
            Vector3f lb = new Vector3f(p.leftEdge[i]).fma(foamFilm, p.up[i]);
            Vector3f along = new Vector3f(lb).sub(la);
            Vector3f across = new Vector3f(ra).sub(la);
            Vector3f nrm = new Vector3f(along).cross(across);
            if (nrm.lengthSquared() < 1e-8f) {
                nrm.set(0f, 1f, 0f);
            } else {
                nrm.normalize();
                if (nrm.y < 0f) nrm.negate();
            }
            // V is flow time measured from scrollT in tileT units, so increasing scrollT slides
            // the texture along the flow. For example, flowT 3, scrollT 1 and tileT 2 give V = 1.
            float va = (flowT[i - 1] - scrollT) / tileT;
            float vb = (flowT[i] - scrollT) / tileT;
            int packedLight = light.at((float) i / (n - 1));
            emitQuadUV(cons, matrix, pose, la, ra, rb, lb, 0f, va, uSpan, vb, nrm.x, nrm.y, nrm.z, rgba, packedLight);
        }
    }

    /** Samples whose tangent pitch is within ~5 degrees of level, counted only when both
     *  neighbours are level too. */
    private static boolean[] waterFlatSamples(SplineFrame.Cache frames, SplineArcLength.LookupTable arc, int tiles) {
        int n = tiles + 1;
        float total = arc.totalLength();
        boolean[] raw = new boolean[n];
        for (int j = 0; j < n; j++) {
            // Samples at the same arc positions as waterProfile, so the returned flags line up
            // index for index.
            float t = SplineArcLength.tAtLength(arc, total * j / tiles);
            raw[j] = Math.abs(SplineFrame.at(frames, t).tangent().y) <= 0.0872f;
        }
        boolean[] out = new boolean[n];
        for (int j = 0; j < n; j++) {
            // Keeps a sample flat only if its neighbours are flat too, with end samples checking
            // only their one inner neighbour. For example, raw T T F T T becomes T F F F T.
            out[j] = raw[j] && (j == 0 || raw[j - 1]) && (j == n - 1 || raw[j + 1]);
        }
        return out;
    }

    /** A weir across the channel at {@code p}: a box from the trough floor up to just under the
     *  water level, topped by a cylinder spanning the channel. {@code rh} is the horizontal
     *  across-channel direction. */
    public static void emitWeirAt(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose, Vector3f p, Vector3f rh,
                                  float waterLevelY, TrackGauge gauge, float[] rgba, int packedLight) {
        float halfW = TrackGeometry.waterChannelHalfWidth(gauge);
        float depth = TrackGeometry.waterTroughDepth(gauge);
        // The cylinder radius is 0.12, or 40% of the channel half-width when that is smaller.
        float r = Math.min(0.12f, halfW * 0.4f);
        float halfLen = 0.1f;
        Vector3f worldUp = new Vector3f(0f, 1f, 0f);
        float floorWorldY = p.y - depth;
        // Horizontal direction perpendicular to rh (rh turned 90° about Y). It sets the weir's
        // thickness along the channel.
        Vector3f tanH = new Vector3f(rh.z, 0f, -rh.x);
        // The box top and the cylinder axis both sit at waterLevelY − r, so the cylinder's top
        // just reaches the water level. The box reaches down to the trough floor under p.
        float boxTop = waterLevelY - r;
        float boxBot = floorWorldY;
        float boxHalfH = (boxTop - boxBot) * 0.5f;
        // The box is skipped when it would be 0.02 or less tall, leaving only the cylinder.
        if (boxHalfH > 0.01f) {
            Vector3f c = new Vector3f(p.x, (boxTop + boxBot) * 0.5f, p.z);
            Vector3f[] vs = new Vector3f[8];
            for (int sw : new int[]{-1, 1}) {
                for (int sh : new int[]{-1, 1}) {
                    for (int sl : new int[]{-1, 1}) {
                        // Corner index along·4 + up·2 + across, the layout emitBoxFaces expects.
                        // Here along is tanH, up is world up and across is rh.
                        int idx = (sw + 1 >> 1) * 4 + (sh + 1 >> 1) * 2 + (sl + 1 >> 1);
                        vs[idx] = new Vector3f(c).fma(sw * halfLen, tanH).fma(sh * boxHalfH, worldUp)
                                .fma(sl * halfW, rh);
                    }
                }
            }
            emitBoxFaces(cons, matrix, pose, vs, rh, worldUp, tanH, rgba, packedLight);
        }
        // The cylinder spans the full channel width along rh at the axis height.
        Vector3f a = new Vector3f(p.x - halfW * rh.x, waterLevelY - r, p.z - halfW * rh.z);
        Vector3f b = new Vector3f(p.x + halfW * rh.x, waterLevelY - r, p.z + halfW * rh.z);
        emitCylinderBetween(cons, matrix, pose, a, b, r, rgba, packedLight);
    }

    /** Capped rivets sticking out of both sides of the box girder, every 0.45 blocks of arc. */
    private static void emitBoxRivets(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                      Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                      SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                      TrackGauge gauge, float[] rgba, int packedLight, float boxHalfW) {
        // Rivet radius scales with tubeScale, while the spacing of 0.45 is fixed.
        float total = arc.totalLength();
        float r = 0.02f * gauge.tubeScale();
        float spineY = TrackGeometry.spineOffsetY(gauge);
        // Rivets start half a spacing in and repeat every 0.45 of arc, so a segment 0.225 or
        // shorter gets none.
        for (float s = 0.225f; s < total; s += 0.45f) {
            float t = SplineArcLength.tAtLength(arc, s);
            Vector3f p = CubicHermiteSpline.position(pFrom, mFrom, pTo, mTo, t);
            SplineFrame.Frame f = SplineFrame.at(frames, t);
            Vector3f right = f.right();
            Vector3f up = f.up();
            for (float sideSign : new float[]{-1f, 1f}) {
                // The inner end sits on the girder's side face. The outer end lies 1.5 radii
                // further out along that side, so each rivet is a capped cylinder 1.5r long.
                Vector3f inner = new Vector3f(p).fma(spineY, up).fma(sideSign * boxHalfW, right);
                Vector3f outer = new Vector3f(inner).fma(sideSign * r * 1.5f, right);
                emitCappedCylinder(cons, matrix, pose, inner, outer, r, rgba, packedLight);
            }
        }
    }

    public static void emitVTrussCrossTies(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                           Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                           SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                           float[] rgba, int packedLight) {
        // NARROW gauge, then SKELETON style through the next overload.
        emitVTrussCrossTies(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc, rgba, packedLight,
                TrackGauge.NARROW);
    }

    public static void emitVTrussCrossTies(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                           Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                           SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                           float[] rgba, int packedLight, TrackGauge gauge) {
        // SKELETON matches none of the style branches in emitCrossTies, so this draws the V-truss.
        emitCrossTies(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc, rgba, packedLight, gauge,
                TrackStyle.SKELETON);
    }

    public static void emitCrossTies(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                     Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                     SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                     float[] rgba, int packedLight, TrackGauge gauge, TrackStyle style) {
        // A mask half-width of 0 means every member is drawn whole.
        emitCrossTies(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc, rgba, packedLight, gauge, style, 0f);
    }

    /** {@link TrackStyle}-aware cross-ties. {@code maskHalfW > 0} leaves a gap of that half-width
     *  around the centre line in members that cross it. */
    public static void emitCrossTies(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                     Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                     SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                     float[] rgba, int packedLight, TrackGauge gauge, TrackStyle style,
                                     float maskHalfW) {
        // Each style sends the ties to its own builder and returns. Only the TRIANGLE, SQUARE,
        // SIMPLE and WATER_COASTER builders honour the mask.
        if (style == TrackStyle.TRIANGLE) {
            emitTriangleLattice(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc, rgba, packedLight, gauge,
                    maskHalfW);
            return;
        }
        if (style == TrackStyle.SQUARE) {
            emitSquareLattice(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc, rgba, packedLight, gauge,
                    maskHalfW);
            return;
        }
        if (style == TrackStyle.SIMPLE) {
            emitSimpleTies(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc, rgba, packedLight, gauge, maskHalfW);
            return;
        }
        if (style == TrackStyle.BOX) {
            emitWingPlateTies(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc, rgba, packedLight, gauge);
            return;
        }
        if (style == TrackStyle.IBOX) {
            emitIBoxUnderTies(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc, rgba, packedLight, gauge);
            return;
        }
        // Single-rail and water tracks draw no ties at all.
        if (style == TrackStyle.SINGLE_RAIL) return;
        if (style == TrackStyle.WATER) return;
        if (style == TrackStyle.WATER_COASTER) {
            emitMackDishTies(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc, rgba, packedLight, gauge,
                    maskHalfW);
            return;
        }
        // Any style not matched above, including SKELETON, gets V-truss struts.
        emitVTruss(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc, rgba, packedLight, gauge, maskHalfW);
    }

    /** Box ties under both I-beams, every 0.8 blocks of arc. */
    private static void emitIBoxUnderTies(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                          Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                          SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                          float[] rgba, int packedLight, TrackGauge gauge) {
        float total = arc.totalLength();
        // The tie reaches 0.07 × tubeScale beyond each rail centre, which equals the IBOX flange
        // half-width, so it covers both beams' bottom flanges.
        float halfW = TrackGeometry.railHalfOffset(gauge) + 0.07f * gauge.tubeScale();
        float halfH = 0.055f * gauge.tubeScale();
        float halfLen = 0.08f;
        // At tubeScale 1 the tie centre is at -0.13 with half-height 0.055, so its top is at
        // -0.075. That is 0.01 inside the beams' bottom faces at -0.085.
        float dropY = -0.13f * gauge.tubeScale();
        // Ties start at 0.4 of arc and repeat every 0.8, so segments of 0.4 or less get none.
        for (float s = 0.4f; s < total; s += 0.8f) {
            float t = SplineArcLength.tAtLength(arc, s);
            Vector3f p = CubicHermiteSpline.position(pFrom, mFrom, pTo, mTo, t);
            SplineFrame.Frame f = SplineFrame.at(frames, t);
            Vector3f right = f.right();
            Vector3f up = f.up();
            Vector3f tan = f.tangent();
            Vector3f c = new Vector3f(p).fma(dropY, up);
            Vector3f[] vs = new Vector3f[8];
            for (int sw : new int[]{-1, 1}) {
                for (int sh : new int[]{-1, 1}) {
                    for (int sl : new int[]{-1, 1}) {
                        int idx = (sw + 1 >> 1) * 4 + (sh + 1 >> 1) * 2 + (sl + 1 >> 1);
                        vs[idx] = new Vector3f(c).fma(sw * halfLen, tan).fma(sh * halfH, up).fma(sl * halfW, right);
                    }
                }
            }
            emitBoxFaces(cons, matrix, pose, vs, right, up, tan, rgba, packedLight);
        }
    }

    /**
     * Untinted colour for the wooden deck, sleepers and caps, so the texture shows its own
     * colours.
     */
    private static final float[] WHITE = {1f, 1f, 1f, 1f};
    /** Arc length per wooden deck tile. */
    private static final float WOODEN_PLANK_TILE_M = 1.0f;
    /** Arc length per water surface sample/tile. */
    static final float WATER_SURFACE_TILE_M = 1.0f;
    /** Fraction of the channel half-width the sloped water film fills. */
    private static final float WATER_CHUTE_FILL_FRAC = 0.94f;
    /** Pitch sine range over which slope foam ramps up to full. */
    private static final float FOAM_SLOPE_RANGE = 0.5f;
    /** Minimum foam strength on rapids. */
    private static final float RAPIDS_FOAM_BASE = 0.5f;
    /** Distance (blocks) over which the start/end foam boosts fade out. */
    private static final float FOAM_FADE_M = 3.0f;
    static final float WATER_FOAM_FILM = 0.03f;
    static final float FOAM_U_TILE_M = 4.0f;
    static final float FOAM_TILE_T   = 2.0f;
    static final float FOAM_FLOW_V0  = 2.0f;
    static final float FOAM_FLOW_G   = 5.0f;
    static final float FOAM_FLOW_RATE = 1.2f;
    /** Height of the sloped water film above the trough floor. */
    private static final float WATER_FILM = 0.1f;
    /** Rise past a pool level at which a sloped run counts as leaving the pool. */
    private static final float WATER_POOL_EPS = 0.06f;
    /** How far above a pool level its surface extends into a sloped run. */
    private static final float WATER_EXTEND_RISE = 0.25f;
    /**
     * Used only by emitRail and emitRailDiscCap. The other tube, cylinder and disc builders
     * hard-code 8 sides, so changing this changes only the elliptical rails and their caps.
     */
    private static final int CYLINDER_FACETS = 8;

    public static void emitWoodenPlanks(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                        Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                        SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                        int packedLight, TrackGauge gauge, boolean capStart, boolean capEnd) {
        // Wraps a single light value in a uniform ramp so both overloads share one path.
        emitWoodenPlanks(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc, LightRamp.uniform(packedLight),
                gauge, capStart, capEnd);
    }

    /** Wooden deck boards, the sleepers under them, and the deck end caps. */
    public static void emitWoodenPlanks(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                        Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                        SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                        LightRamp light, TrackGauge gauge, boolean capStart, boolean capEnd) {
        // The deck boards take per-tile light from the ramp, while the sleepers and end caps use
        // the single value at the segment's midpoint.
        emitWoodenDeckTiled(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc, light, gauge);
        int mid = light.at(0.5f);
        emitWoodenSleepers(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc, WHITE, mid, gauge);
        // Caps are emitted with WOODEN regardless of the caller, so the end faces match the board
        // layout.
        emitSpineCaps(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, WHITE, mid, gauge, TrackStyle.WOODEN,
                capStart, capEnd);
    }

    /** Lengthwise deck boards across the deck width, each a box tube sampled once per
     *  {@link #WOODEN_PLANK_TILE_M} of arc with a full 0..1 UV per tile. */
    private static void emitWoodenDeckTiled(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                            Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                            SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                            LightRamp light, TrackGauge gauge) {
        // The deck reaches 0.3 × widthScale beyond each rail centre. emitWoodenSleepers and the
        // WOODEN cap repeat this width.
        float deckHalfW = TrackGeometry.railHalfOffset(gauge) + 0.3f * gauge.widthScale();
        float hh        = 0.025f * gauge.tubeScale();
        float sleeperThick = 0.05f * gauge.tubeScale();
        // Board centres sit one board half-height below -sleeperThick, so the boards' top faces
        // meet the sleepers' bottom faces. The sleepers span 0 down to -0.05 at tubeScale 1, and
        // the boards span -0.05 to -0.1.
        float yOff      = -sleeperThick - hh;
        float pitch     = 0.17f * gauge.widthScale();
        float gap       = 0.035f * gauge.widthScale();
        // The board count rounds the deck width to the nominal pitch, and the pitch is then
        // stretched to fit exactly. For example, deckHalfW 0.6 with pitch 0.17 gives round(7.06) =
        // 7 boards at a pitch of 0.1714, with half-widths of (0.1714 − 0.035)/2 ≈ 0.068.
        int count       = Math.max(1, Math.round(2f * deckHalfW / pitch));
        float actualPitch = 2f * deckHalfW / count;
        float boardHalfW  = Math.max(0.01f, (actualPitch - gap) * 0.5f);
        float total = arc.totalLength();
        // Tiles round the arc length to whole blocks, and each gets a full 0..1 UV. For example,
        // length 2.6 gives 3 tiles of about 0.87, slightly squeezing the texture.
        int tiles = Math.max(1, Math.round(total / WOODEN_PLANK_TILE_M));
        for (int i = 0; i < count; i++) {
            float centreLat = -deckHalfW + (i + 0.5f) * actualPitch;
            // Ring history is reset for every board, so neighbouring boards never share faces.
            Vector3f[] prev = null;
            Vector3f prevUp = null, prevRight = null;
            for (int j = 0; j <= tiles; j++) {
                float s = total * j / tiles;
                float t = SplineArcLength.tAtLength(arc, s);
                Vector3f p = CubicHermiteSpline.position(pFrom, mFrom, pTo, mTo, t);
                SplineFrame.Frame f = SplineFrame.at(frames, t);
                Vector3f right = f.right();
                Vector3f up    = f.up();
                Vector3f centre = new Vector3f(p).fma(centreLat, right).fma(yOff, up);
                Vector3f tl = new Vector3f(centre).fma(-boardHalfW, right).fma(hh, up);
                Vector3f tr = new Vector3f(centre).fma(boardHalfW, right).fma(hh, up);
                Vector3f br = new Vector3f(centre).fma(boardHalfW, right).fma(-hh, up);
                Vector3f bl = new Vector3f(centre).fma(-boardHalfW, right).fma(-hh, up);
                Vector3f[] cur = {tl, tr, br, bl};
                if (prev != null) {
                    // The light is sampled at the tile's far end, j/tiles along the segment.
                    int packedLight = light.at((float) j / tiles);
                    float nx, ny, nz;
                    // top
                    nx = (up.x + prevUp.x) * 0.5f; ny = (up.y + prevUp.y) * 0.5f; nz = (up.z + prevUp.z) * 0.5f;
                    emitQuadUV(cons, matrix, pose, prev[0], prev[1], cur[1], cur[0], 0f, 0f, 1f, 1f, nx, ny, nz, WHITE, packedLight);
                    // right
                    nx = (right.x + prevRight.x) * 0.5f; ny = (right.y + prevRight.y) * 0.5f; nz = (right.z + prevRight.z) * 0.5f;
                    emitQuadUV(cons, matrix, pose, prev[1], prev[2], cur[2], cur[1], 0f, 0f, 1f, 1f, nx, ny, nz, WHITE, packedLight);
                    // bottom
                    nx = -(up.x + prevUp.x) * 0.5f; ny = -(up.y + prevUp.y) * 0.5f; nz = -(up.z + prevUp.z) * 0.5f;
                    emitQuadUV(cons, matrix, pose, prev[2], prev[3], cur[3], cur[2], 0f, 0f, 1f, 1f, nx, ny, nz, WHITE, packedLight);
                    // left
                    nx = -(right.x + prevRight.x) * 0.5f; ny = -(right.y + prevRight.y) * 0.5f; nz = -(right.z + prevRight.z) * 0.5f;
                    emitQuadUV(cons, matrix, pose, prev[3], prev[0], cur[0], cur[3], 0f, 0f, 1f, 1f, nx, ny, nz, WHITE, packedLight);
                }
                prev = cur;
                prevUp = up;
                prevRight = right;
            }
        }
    }

    /** Cross sleepers under the deck, spanning its full width, every 0.7 blocks of arc. */
    private static void emitWoodenSleepers(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                           Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                           SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                           float[] rgba, int packedLight, TrackGauge gauge) {
        float total = arc.totalLength();
        // Sleepers span the full deck width, matching the boards above them in
        // emitWoodenDeckTiled.
        float deckHalfW = TrackGeometry.railHalfOffset(gauge) + 0.3f * gauge.widthScale();
        float halfLen = 0.09f;
        float halfThick = 0.025f * gauge.tubeScale();
        // The centre sits one half-thickness below the spline, so the sleeper's top face is at
        // rail-bed level.
        float yc = -halfThick;
        // Sleepers start at 0.35 and repeat every 0.7 of arc. Their length along the track is
        // fixed at 0.18 and does not scale.
        for (float s = 0.35f; s < total; s += 0.7f) {
            float t = SplineArcLength.tAtLength(arc, s);
            Vector3f p = CubicHermiteSpline.position(pFrom, mFrom, pTo, mTo, t);
            SplineFrame.Frame f = SplineFrame.at(frames, t);
            Vector3f right = f.right();
            Vector3f up = f.up();
            Vector3f tan = f.tangent();
            Vector3f c = new Vector3f(p).fma(yc, up);
            Vector3f[] vs = new Vector3f[8];
            for (int sw : new int[]{-1, 1}) {
                for (int sh : new int[]{-1, 1}) {
                    for (int sl : new int[]{-1, 1}) {
                        int idx = (sw + 1 >> 1) * 4 + (sh + 1 >> 1) * 2 + (sl + 1 >> 1);
                        vs[idx] = new Vector3f(c).fma(sw * halfLen, tan).fma(sh * halfThick, up)
                                .fma(sl * deckHalfW, right);
                    }
                }
            }
            emitBoxFaces(cons, matrix, pose, vs, right, up, tan, rgba, packedLight);
        }
    }

    /** Triangular gusset plates from each side of the box girder out to the underside of each
     *  rail, every 0.9 blocks of arc. */
    private static void emitWingPlateTies(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                          Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                          SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                          float[] rgba, int packedLight, TrackGauge gauge) {
        float total = arc.totalLength();
        float off = TrackGeometry.railHalfOffset(gauge);
        // Same girder dimensions as the BOX branch of emitSpine, so each gusset's inner edge lies
        // on the girder's side face.
        float boxHalfW = 0.12f * gauge.widthScale();
        float boxHalfH = 0.13f * gauge.tubeScale();
        float spineY = TrackGeometry.spineOffsetY(gauge);
        float boxTopY = spineY + boxHalfH;
        float boxBotY = spineY - boxHalfH;
        // The outer vertex touches the underside of the standard rail tube, assuming rails at
        // rail-bed level.
        float railBottomY = -TrackGeometry.railTubeHalfH(gauge);
        float halfThick = 0.015f * gauge.tubeScale();
        // Gussets start at 0.45 and repeat every 0.9 of arc, one on each side per station.
        for (float s = 0.45f; s < total; s += 0.9f) {
            float t = SplineArcLength.tAtLength(arc, s);
            Vector3f p = CubicHermiteSpline.position(pFrom, mFrom, pTo, mTo, t);
            SplineFrame.Frame f = SplineFrame.at(frames, t);
            Vector3f right = f.right();
            Vector3f up = f.up();
            Vector3f tan = f.tangent();
            for (float sideSign : new float[]{-1f, 1f}) {
                Vector3f innerTop = new Vector3f(p).fma(sideSign * boxHalfW, right).fma(boxTopY, up);
                Vector3f innerBot = new Vector3f(p).fma(sideSign * boxHalfW, right).fma(boxBotY, up);
                Vector3f outer = new Vector3f(p).fma(sideSign * off, right).fma(railBottomY, up);
                // The triangle is girder top corner, girder bottom corner and rail underside,
                // extruded ±halfThick along the tangent to 0.03 × tubeScale thick.
                emitWingGusset(cons, matrix, pose, innerTop, innerBot, outer, tan, halfThick, rgba, packedLight);
            }
        }
    }

    /** Water-coaster ties: a rung between the rails, a curved plate out to each outer rail, and
     *  diagonal bars alternating direction between consecutive rungs. */
    private static void emitMackDishTies(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                         Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                         SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                         float[] rgba, int packedLight, TrackGauge gauge, float maskHalfW) {
        float total = arc.totalLength();
        float off = TrackGeometry.railHalfOffset(gauge);
        float rungHalfH = 0.026f * gauge.tubeScale();
        // The rung centre sits one rung half-height below the rail tube's underside, so the rung's
        // top face touches the rails.
        float rungY = -(TrackGeometry.railTubeHalfH(gauge) + rungHalfH);
        float halfThick = 0.025f * gauge.tubeScale();
        float step = 0.45f;
        Vector3f prevL = null;
        Vector3f prevR = null;
        boolean leanForward = true;
        // Stations start at 0.225 and repeat every 0.45 of arc. Each gets a rung and two dish
        // plates.
        for (float s = step * 0.5f; s < total; s += step) {
            float t = SplineArcLength.tAtLength(arc, s);
            Vector3f p = CubicHermiteSpline.position(pFrom, mFrom, pTo, mTo, t);
            SplineFrame.Frame f = SplineFrame.at(frames, t);
            emitMackRung(cons, matrix, pose, p, f, off, rungY, rungHalfH, halfThick, maskHalfW, rgba, packedLight);
            emitMackDishPlate(cons, matrix, pose, p, f, gauge, -1f, halfThick, rgba, packedLight);
            emitMackDishPlate(cons, matrix, pose, p, f, gauge, 1f, halfThick, rgba, packedLight);
            // Rung-height points under each rail. They are kept as the previous station's ends for
            // the next diagonal.
            Vector3f L = new Vector3f(p).fma(-off, f.right()).fma(rungY, f.up());
            Vector3f R = new Vector3f(p).fma(off, f.right()).fma(rungY, f.up());
            // No diagonal at the first station. After that, each bar runs from the previous
            // station to the current one, alternating previous-left→right and previous-right→left,
            // which forms a zigzag between the rails. The diagonals are not masked.
            if (prevL != null) {
                Vector3f a = leanForward ? prevL : prevR;
                Vector3f b = leanForward ? R : L;
                // Built in the current station's frame.
                emitMackBar(cons, matrix, pose, a, b, f, rungHalfH, halfThick, rgba, packedLight);
                leanForward = !leanForward;
            }
            prevL = L;
            prevR = R;
        }
    }

    private static void emitMackRung(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose, Vector3f p,
                                     SplineFrame.Frame f, float off, float rungY, float rungHalfH, float halfThick,
                                     float maskHalfW, float[] rgba, int packedLight) {
        // The rung splits into two pieces only when the mask is positive and narrower than the
        // rail offset. A mask at or beyond the offset draws the full rung.
        if (maskHalfW > 0f && maskHalfW < off) {
            // Two halves, leaving the masked centre open.
            emitMackFlatSpan(cons, matrix, pose, p, f, -off, -maskHalfW, rungY, rungHalfH, halfThick, rgba, packedLight);
            emitMackFlatSpan(cons, matrix, pose, p, f, maskHalfW, off, rungY, rungHalfH, halfThick, rgba, packedLight);
        } else {
            emitMackFlatSpan(cons, matrix, pose, p, f, -off, off, rungY, rungHalfH, halfThick, rgba, packedLight);
        }
    }

    private static void emitMackFlatSpan(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose, Vector3f p,
                                         SplineFrame.Frame f, float latA, float latB, float cy, float halfH,
                                         float halfThick, float[] rgba, int packedLight) {
        // Turns a lateral interval into a centre and half-width. For example, -0.3 to -0.1 becomes
        // centre -0.2 with half-width 0.1. Empty or reversed intervals draw nothing.
        float latC = (latA + latB) * 0.5f;
        float latH = (latB - latA) * 0.5f;
        if (latH <= 0.0001f) return;
        Vector3f centre = new Vector3f(p).fma(latC, f.right()).fma(cy, f.up());
        emitMackBox(cons, matrix, pose, centre, f.right(), f.up(), f.tangent(), latH, halfH, halfThick, rgba,
                packedLight);
    }

    private static void emitMackBar(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose, Vector3f a, Vector3f b,
                                    SplineFrame.Frame f, float halfH, float halfThick, float[] rgba, int packedLight) {
        // The bar box's long axis runs from a to b. Its half-length is half their distance, and
        // bars shorter than 0.0001 are skipped.
        Vector3f axis = new Vector3f(b).sub(a);
        float len = axis.length();
        if (len < 0.0001f) return;
        axis.div(len);
        Vector3f up = f.up();
        // The bar's width direction is perpendicular to both the bar and frame up. When the bar
        // runs along up, the cross product vanishes and frame right is used instead.
        Vector3f wide = new Vector3f(axis).cross(up);
        if (wide.lengthSquared() < 1e-8f) wide.set(f.right());
        wide.normalize();
        Vector3f centre = new Vector3f(a).add(b).mul(0.5f);
        emitMackBox(cons, matrix, pose, centre, wide, up, axis, halfThick, halfH, len * 0.5f, rgba, packedLight);
    }

    /** A curved band plate from the inner rail out and up to the outer rail on one side, along a
     *  quadratic curve, given {@code halfThick} along the tangent. */
    private static void emitMackDishPlate(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose, Vector3f p,
                                          SplineFrame.Frame f, TrackGauge gauge, float sideSign, float halfThick,
                                          float[] rgba, int packedLight) {
        float innerLat = TrackGeometry.railHalfOffset(gauge);
        float outerLat = TrackGeometry.mackOuterLateral(gauge);
        float outerY = TrackGeometry.mackOuterRiseY(gauge);
        // Nothing is drawn unless the outer rail lies outside the inner one.
        if (outerLat <= innerLat + 0.0001f) return;
        float bandW = 0.1f * gauge.tubeScale();
        Vector3f right = f.right();
        Vector3f up = f.up();
        Vector3f d = new Vector3f(f.tangent()).mul(halfThick);
        // Five steps along a quadratic Bézier in (lateral, height) with controls (inner, 0),
        // (outer, 0) and (outer, outerY). It leaves the inner rail horizontally and arrives at the
        // outer rail heading straight up. At u = 0.2, for example, lat = 0.64·inner + 0.36·outer
        // and y = 0.04·outerY.
        int n = 5;
        float[] lat = new float[n + 1];
        float[] y = new float[n + 1];
        for (int i = 0; i <= n; i++) {
            float u = (float) i / n;
            float iu = 1f - u;
            lat[i] = iu * iu * innerLat + 2f * iu * u * outerLat + u * u * outerLat;
            y[i] = u * u * outerY;
        }
        // Inner edge of the band: offset along the curve's downward-facing normal.
        float[] latIn = new float[n + 1];
        float[] yIn = new float[n + 1];
        for (int i = 0; i <= n; i++) {
            // The curve direction at each point is a central difference, one-sided at the two
            // ends. Zero-length differences fall back to the lateral direction.
            int a = Math.max(0, i - 1);
            int b = Math.min(n, i + 1);
            float dx = lat[b] - lat[a];
            float dy = y[b] - y[a];
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            if (len < 1e-6f) {
                dx = 1f;
                dy = 0f;
                len = 1f;
            }
            dx /= len;
            dy /= len;
            // Rotates the direction by −90° to get a normal and flips it if needed so it points
            // down. The band's second edge lies bandW along that normal, under the curve.
            float nx = dy;
            float ny = -dx;
            if (ny > 0f) {
                nx = -nx;
                ny = -ny;
            }
            latIn[i] = lat[i] + nx * bandW;
            yIn[i] = y[i] + ny * bandW;
        }
        for (int i = 0; i < n; i++) {
            // Only the lateral coordinate is mirrored by sideSign, so both plates rise the same
            // way.
            Vector3f oA = crossPoint(p, right, up, sideSign * lat[i], y[i]);
            Vector3f oB = crossPoint(p, right, up, sideSign * lat[i + 1], y[i + 1]);
            Vector3f iA = crossPoint(p, right, up, sideSign * latIn[i], yIn[i]);
            Vector3f iB = crossPoint(p, right, up, sideSign * latIn[i + 1], yIn[i + 1]);
            // Per step: the front face at +d, the back face at −d, then strips along the curve
            // edge and the offset edge. All are two-sided.
            emitQuadDouble(cons, matrix, pose, new Vector3f(oA).add(d), new Vector3f(oB).add(d),
                    new Vector3f(iB).add(d), new Vector3f(iA).add(d), rgba, packedLight);
            emitQuadDouble(cons, matrix, pose, new Vector3f(oA).sub(d), new Vector3f(oB).sub(d),
                    new Vector3f(iB).sub(d), new Vector3f(iA).sub(d), rgba, packedLight);
            emitQuadDouble(cons, matrix, pose, new Vector3f(oA).sub(d), new Vector3f(oB).sub(d),
                    new Vector3f(oB).add(d), new Vector3f(oA).add(d), rgba, packedLight);
            emitQuadDouble(cons, matrix, pose, new Vector3f(iA).sub(d), new Vector3f(iB).sub(d),
                    new Vector3f(iB).add(d), new Vector3f(iA).add(d), rgba, packedLight);
            // End faces are added only at the first and last steps, closing the band at the inner
            // and outer rails.
            if (i == 0) {
                emitQuadDouble(cons, matrix, pose, new Vector3f(oA).sub(d), new Vector3f(oA).add(d),
                        new Vector3f(iA).add(d), new Vector3f(iA).sub(d), rgba, packedLight);
            }
            if (i == n - 1) {
                emitQuadDouble(cons, matrix, pose, new Vector3f(oB).sub(d), new Vector3f(oB).add(d),
                        new Vector3f(iB).add(d), new Vector3f(iB).sub(d), rgba, packedLight);
            }
        }
    }

    private static Vector3f crossPoint(Vector3f p, Vector3f right, Vector3f up, float lat, float y) {
        // Point at lateral lat and height y in the cross-section frame at p.
        return new Vector3f(p).fma(lat, right).fma(y, up);
    }

    private static void emitMackBox(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose, Vector3f centre,
                                    Vector3f wide, Vector3f up, Vector3f along, float hw, float hh, float hl,
                                    float[] rgba, int packedLight) {
        Vector3f[] vs = new Vector3f[8];
        // Corner bits are along·4 + up·2 + wide·1, the layout emitBoxFaces expects. Note that hw
        // applies along wide and hl along the long axis.
        for (int i = 0; i < 8; i++) {
            float sw = (i & 4) != 0 ? 1f : -1f;
            float sh = (i & 2) != 0 ? 1f : -1f;
            float sl = (i & 1) != 0 ? 1f : -1f;
            vs[i] = new Vector3f(centre).fma(sw * hl, along).fma(sh * hh, up).fma(sl * hw, wide);
        }
        emitBoxFaces(cons, matrix, pose, vs, wide, up, along, rgba, packedLight);
    }

    /** Triangular prism a-b-c, {@code 2·halfThick} thick along {@code tan}. */
    private static void emitWingGusset(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose, Vector3f a,
                                       Vector3f b, Vector3f c, Vector3f tan, float halfThick, float[] rgba,
                                       int packedLight) {
        // Both triangle faces and the three side walls are two-sided, so the gusset shows from
        // every side whatever the triangle's winding.
        Vector3f d = new Vector3f(tan).mul(halfThick);
        Vector3f a1 = new Vector3f(a).add(d);
        Vector3f b1 = new Vector3f(b).add(d);
        Vector3f c1 = new Vector3f(c).add(d);
        Vector3f a0 = new Vector3f(a).sub(d);
        Vector3f b0 = new Vector3f(b).sub(d);
        Vector3f c0 = new Vector3f(c).sub(d);
        emitTriDouble(cons, matrix, pose, a1, b1, c1, rgba, packedLight);
        emitTriDouble(cons, matrix, pose, a0, b0, c0, rgba, packedLight);
        emitQuadDouble(cons, matrix, pose, a0, b0, b1, a1, rgba, packedLight);
        emitQuadDouble(cons, matrix, pose, b0, c0, c1, b1, rgba, packedLight);
        emitQuadDouble(cons, matrix, pose, c0, a0, a1, c1, rgba, packedLight);
    }

    /** Two-sided triangle, emitted as degenerate quads. */
    private static void emitTriDouble(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose, Vector3f a,
                                      Vector3f b, Vector3f c, float[] rgba, int packedLight) {
        // The normal follows the winding a→b→c. For a zero-area triangle it stays unnormalised
        // near zero.
        Vector3f n = new Vector3f(b).sub(a).cross(new Vector3f(c).sub(a));
        if (n.lengthSquared() > 1e-9f) n.normalize();
        // Repeating c makes the quad a triangle. The second copy reverses the winding and negates
        // the normal so the face shows from both sides under back-face culling.
        emitQuadUV(cons, matrix, pose, a, b, c, c, 0f, 0f, 1f, 1f, n.x, n.y, n.z, rgba, packedLight);
        emitQuadUV(cons, matrix, pose, a, c, b, b, 0f, 0f, 1f, 1f, -n.x, -n.y, -n.z, rgba, packedLight);
    }

    /** Two-sided quad. */
    private static void emitQuadDouble(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose, Vector3f a,
                                       Vector3f b, Vector3f c, Vector3f d, float[] rgba, int packedLight) {
        // The normal comes from edges a→b and a→d. The back copy lists the corners in reverse, d c
        // b a, with the normal negated.
        Vector3f n = new Vector3f(b).sub(a).cross(new Vector3f(d).sub(a));
        if (n.lengthSquared() > 1e-9f) n.normalize();
        emitQuadUV(cons, matrix, pose, a, b, c, d, 0f, 0f, 1f, 1f, n.x, n.y, n.z, rgba, packedLight);
        emitQuadUV(cons, matrix, pose, d, c, b, a, 0f, 0f, 1f, 1f, -n.x, -n.y, -n.z, rgba, packedLight);
    }

    /** V-truss struts from the top of the spine to the underside of each rail, once per block
     *  of arc. A mask pulls the spine ends outward along the struts. */
    private static void emitVTruss(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                   Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                   SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                   float[] rgba, int packedLight, TrackGauge gauge, float maskHalfW) {
        float total = arc.totalLength();
        // Struts leave the top of the default spine tube and end at the rail tubes' underside.
        float spineAttachY = TrackGeometry.spineOffsetY(gauge) + TrackGeometry.spineRadius(gauge);
        float railAttachY = -TrackGeometry.railTubeHalfH(gauge);
        float halfOff = TrackGeometry.railHalfOffset(gauge);
        float strutRadius = 0.025f * gauge.tubeScale();
        // One pair of struts per block of arc, starting at 0.5.
        for (float s = 0.5f; s < total; s += 1.0f) {
            float t = SplineArcLength.tAtLength(arc, s);
            Vector3f p = CubicHermiteSpline.position(pFrom, mFrom, pTo, mTo, t);
            SplineFrame.Frame f = SplineFrame.at(frames, t);
            Vector3f right = f.right();
            Vector3f up = f.up();
            Vector3f spine = new Vector3f(p).fma(spineAttachY, up);
            Vector3f leftRail = new Vector3f(p).fma(-halfOff, right).fma(railAttachY, up);
            Vector3f rightRail = new Vector3f(p).fma(halfOff, right).fma(railAttachY, up);
            Vector3f spineL = spine;
            Vector3f spineR = spine;
            // The mask moves each strut's spine end toward its rail by maskHalfW / halfOff of the
            // strut, capped at 0.9 so a tenth remains. For example, mask 0.15 with offset 0.3
            // starts each strut halfway along.
            if (maskHalfW > 0f && halfOff > 0.0001f) {
                float frac = Math.min(0.9f, maskHalfW / halfOff);
                spineL = new Vector3f(spine).lerp(leftRail, frac);
                spineR = new Vector3f(spine).lerp(rightRail, frac);
            }
            emitCylinderBetween(cons, matrix, pose, spineL, leftRail, strutRadius, rgba, packedLight);
            emitCylinderBetween(cons, matrix, pose, spineR, rightRail, strutRadius, rgba, packedLight);
        }
    }

    /** Triangle lattice: a cross member between the rails and struts to the spine at each
     *  station, plus diagonals back to the previous station. */
    private static void emitTriangleLattice(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                            Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                            SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                            float[] rgba, int packedLight, TrackGauge gauge, float maskHalfW) {
        float total = arc.totalLength();
        float off = TrackGeometry.railHalfOffset(gauge);
        float spineY = TrackGeometry.triangleSpineOffsetY(gauge);
        float r = 0.04f * gauge.tubeScale();
        float step = 0.6f;
        Vector3f prevL = null;
        Vector3f prevR = null;
        Vector3f prevS = null;
        for (float s = step * 0.5f; s < total; s += step) {
            float t = SplineArcLength.tAtLength(arc, s);
            Vector3f p = CubicHermiteSpline.position(pFrom, mFrom, pTo, mTo, t);
            SplineFrame.Frame f = SplineFrame.at(frames, t);
            Vector3f right = f.right();
            Vector3f up = f.up();
            // L and R lie on the rail centre lines at rail-bed height, and S lies on the TRIANGLE
            // spine. All members use the spine's radius.
            Vector3f L = new Vector3f(p).fma(-off, right);
            Vector3f R = new Vector3f(p).fma(off, right);
            Vector3f S = new Vector3f(p).fma(spineY, up);
            // Station members: a masked cross member between the rails, plus struts from each rail
            // down to the spine.
            emitRailLineMember(cons, matrix, pose, L, R, r, off, maskHalfW, rgba, packedLight);
            emitCylinderBetween(cons, matrix, pose, L, S, r, rgba, packedLight);
            emitCylinderBetween(cons, matrix, pose, R, S, r, rgba, packedLight);
            // From the second station on, diagonals join the previous station to this one:
            // previous-left to this right (masked like the cross member), and both previous rail
            // points to this spine point.
            if (prevL != null) {
                emitRailLineMember(cons, matrix, pose, prevL, R, r, off, maskHalfW, rgba, packedLight);
                emitCylinderBetween(cons, matrix, pose, prevL, S, r, rgba, packedLight);
                emitCylinderBetween(cons, matrix, pose, prevR, S, r, rgba, packedLight);
            }
            prevL = L;
            prevR = R;
            prevS = S;
        }
    }

    /** A member between the rail lines; with a mask narrower than the rail offset, split into
     *  two pieces leaving the centre open. */
    private static void emitRailLineMember(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose, Vector3f a,
                                           Vector3f b, float radius, float off, float maskHalfW, float[] rgba,
                                           int packedLight) {
        // Splits only when the mask is positive, the offset is not near zero, and the mask is
        // narrower than the offset. Otherwise one whole cylinder is drawn.
        if (!(maskHalfW <= 0f) && !(off <= 0.0001f) && !(maskHalfW >= off)) {
            // The fractions along a→b match lateral ∓mask on a straight member from -off to +off.
            // For example, off 0.3 with mask 0.1 gives 1/3 and 2/3, leaving a 0.2 gap. On a
            // diagonal the same fractions cut its middle third.
            float pa = (off - maskHalfW) / (2f * off);
            float pb = (off + maskHalfW) / (2f * off);
            Vector3f innerA = new Vector3f(a).lerp(b, pa);
            Vector3f innerB = new Vector3f(a).lerp(b, pb);
            emitCylinderBetween(cons, matrix, pose, a, innerA, radius, rgba, packedLight);
            emitCylinderBetween(cons, matrix, pose, innerB, b, radius, rgba, packedLight);
            return;
        }
        emitCylinderBetween(cons, matrix, pose, a, b, radius, rgba, packedLight);
    }

    /** Square lattice: top and bottom cross members and verticals at each station, plus
     *  diagonals back to the previous station. */
    private static void emitSquareLattice(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                          Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                          SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                          float[] rgba, int packedLight, TrackGauge gauge, float maskHalfW) {
        float total = arc.totalLength();
        float off = TrackGeometry.railHalfOffset(gauge);
        float chordY = TrackGeometry.squareChordOffsetY(gauge);
        float r = 0.04f * gauge.tubeScale();
        float step = 0.6f;
        Vector3f prevTL = null;
        Vector3f prevTR = null;
        Vector3f prevBL = null;
        Vector3f prevBR = null;
        for (float s = step * 0.5f; s < total; s += step) {
            float t = SplineArcLength.tAtLength(arc, s);
            Vector3f p = CubicHermiteSpline.position(pFrom, mFrom, pTo, mTo, t);
            SplineFrame.Frame f = SplineFrame.at(frames, t);
            Vector3f right = f.right();
            Vector3f up = f.up();
            // Top corners lie on the rail centre lines, and bottom corners sit at chordY under
            // them, on the chord tubes drawn by the SQUARE branch of emitSpine.
            Vector3f tl = new Vector3f(p).fma(-off, right);
            Vector3f tr = new Vector3f(p).fma(off, right);
            Vector3f bl = new Vector3f(p).fma(-off, right).fma(chordY, up);
            Vector3f br = new Vector3f(p).fma(off, right).fma(chordY, up);
            // Each station has a masked top cross member, a bottom cross member and a vertical
            // under each rail.
            emitRailLineMember(cons, matrix, pose, tl, tr, r, off, maskHalfW, rgba, packedLight);
            emitCylinderBetween(cons, matrix, pose, bl, br, r, rgba, packedLight);
            emitCylinderBetween(cons, matrix, pose, tl, bl, r, rgba, packedLight);
            emitCylinderBetween(cons, matrix, pose, tr, br, r, rgba, packedLight);
            // Diagonals to the previous station run across the top (masked) and the bottom, and
            // down each side from the previous top corner to this bottom corner.
            if (prevTL != null) {
                emitRailLineMember(cons, matrix, pose, prevTL, tr, r, off, maskHalfW, rgba, packedLight);
                emitCylinderBetween(cons, matrix, pose, prevBL, br, r, rgba, packedLight);
                emitCylinderBetween(cons, matrix, pose, prevTL, bl, r, rgba, packedLight);
                emitCylinderBetween(cons, matrix, pose, prevTR, br, r, rgba, packedLight);
            }
            prevTL = tl;
            prevTR = tr;
            prevBL = bl;
            prevBR = br;
        }
    }

    /** Flat box ties under the simple-style rails, every 0.33 blocks of arc. */
    private static void emitSimpleTies(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                       Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                       SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                       float[] rgba, int packedLight, TrackGauge gauge, float maskHalfW) {
        float total = arc.totalLength();
        float ts = gauge.tubeScale();
        // Ties reach 0.08 × tubeScale beyond each rail centre. Their cross-section and length also
        // scale with tubeScale.
        float halfW = TrackGeometry.railHalfOffset(gauge) + 0.08f * ts;
        float halfH = 0.018f * ts;
        float halfLen = 0.05f * ts;
        // The tie centre sits one half-height below the simple rail's underside, so its top face
        // touches the rails.
        float cy = -(TrackGeometry.simpleRailTubeHalfH(gauge) + halfH);
        float step = 0.33f;
        // Ties start at 0.165 and repeat every 0.33 of arc.
        for (float s = step * 0.5f; s < total; s += step) {
            float t = SplineArcLength.tAtLength(arc, s);
            Vector3f p = CubicHermiteSpline.position(pFrom, mFrom, pTo, mTo, t);
            SplineFrame.Frame f = SplineFrame.at(frames, t);
            Vector3f right = f.right();
            Vector3f up = f.up();
            Vector3f tan = f.tangent();
            // With a mask narrower than the tie, two boxes are drawn from each end in to
            // ±maskHalfW. Otherwise one box spans the full width.
            if (maskHalfW > 0f && maskHalfW < halfW) {
                emitSimpleTieBox(cons, matrix, pose, p, right, up, tan, -halfW, -maskHalfW, cy, halfH, halfLen, rgba,
                        packedLight);
                emitSimpleTieBox(cons, matrix, pose, p, right, up, tan, maskHalfW, halfW, cy, halfH, halfLen, rgba,
                        packedLight);
            } else {
                emitSimpleTieBox(cons, matrix, pose, p, right, up, tan, -halfW, halfW, cy, halfH, halfLen, rgba,
                        packedLight);
            }
        }
    }

    private static void emitSimpleTieBox(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose, Vector3f p,
                                         Vector3f right, Vector3f up, Vector3f tan, float latA, float latB, float cy,
                                         float halfH, float halfLen, float[] rgba, int packedLight) {
        // Centre and half-span of the lateral interval latA..latB. The box is then built with the
        // emitBoxFaces corner layout.
        float cLat = (latA + latB) * 0.5f;
        float halfSpan = (latB - latA) * 0.5f;
        Vector3f c = new Vector3f(p).fma(cy, up).fma(cLat, right);
        Vector3f[] vs = new Vector3f[8];
        for (int sw : new int[]{-1, 1}) {
            for (int sh : new int[]{-1, 1}) {
                for (int sl : new int[]{-1, 1}) {
                    int idx = (sw + 1 >> 1) * 4 + (sh + 1 >> 1) * 2 + (sl + 1 >> 1);
                    vs[idx] = new Vector3f(c).fma(sw * halfLen, tan).fma(sh * halfH, up).fma(sl * halfSpan, right);
                }
            }
        }
        emitBoxFaces(cons, matrix, pose, vs, right, up, tan, rgba, packedLight);
    }

    /** An elliptical tube along the spline, offset by {@code sideOffset}/{@code yOffset}, with
     *  per-facet normals of the ellipse. */
    private static void emitRail(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                 Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                 SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                 int samples, float sideOffset, float yOffset, float tubeHalfW, float tubeHalfH,
                                 float[] rgba, int packedLight) {
        int n = CYLINDER_FACETS;
        float[] cu = new float[n];
        float[] su = new float[n];
        float[] nu = new float[n];
        float[] nv = new float[n];
        // Ring point k lies on the ellipse at angle 2πk/n. The normal for facet k uses the ellipse
        // gradient (cos/a, sin/b) at the mid-angle between k and k+1, normalised. For a circle
        // this reduces to (cos, sin).
        for (int k = 0; k < n; k++) {
            double ang = 2.0 * Math.PI * k / n;
            cu[k] = (float) Math.cos(ang) * tubeHalfW;
            su[k] = (float) Math.sin(ang) * tubeHalfH;
            double seam = 2.0 * Math.PI * (k + 0.5) / n;
            // The 1e-5 floor keeps a zero half-width or half-height from dividing by zero.
            float ex = (float) Math.cos(seam) / Math.max(1e-5f, tubeHalfW);
            float ey = (float) Math.sin(seam) / Math.max(1e-5f, tubeHalfH);
            float len = (float) Math.sqrt(ex * ex + ey * ey);
            nu[k] = ex / len;
            nv[k] = ey / len;
        }
        Vector3f[] prevRing = null;
        float prevV = 0f;
        // Rings are spaced evenly in t, not in arc. samples must be at least 1, because with 0 the
        // division yields NaN for t.
        for (int i = 0; i <= samples; i++) {
            float t = (float) i / samples;
            Vector3f p = CubicHermiteSpline.position(pFrom, mFrom, pTo, mTo, t);
            SplineFrame.Frame frame = SplineFrame.at(frames, t);
            Vector3f right = frame.right();
            Vector3f up = frame.up();
            Vector3f center = new Vector3f(p).fma(sideOffset, right).fma(yOffset, up);
            Vector3f[] ring = new Vector3f[n];
            for (int k = 0; k < n; k++) {
                ring[k] = new Vector3f(center).fma(cu[k], right).fma(su[k], up);
            }
            // V comes from the arc length at t, so the texture keeps an even density in blocks
            // even though rings are spaced in t: one V unit per 2 blocks.
            float vCur = arcAt(arc, t) / V_PER_METER;
            if (prevRing != null) {
                for (int k = 0; k < n; k++) {
                    int kn = (k + 1) % n;
                    // The facet normal is rebuilt in this station's frame, so it turns with the
                    // track.
                    float nx = nu[k] * right.x + nv[k] * up.x;
                    float ny = nu[k] * right.y + nv[k] * up.y;
                    float nz = nu[k] * right.z + nv[k] * up.z;
                    // Corners run this ring then the previous ring. Corners a/b take vCur and c/d
                    // take prevV.
                    emitQuadUV(cons, matrix, pose, ring[k], ring[kn], prevRing[kn], prevRing[k], 0f, vCur, 1f,
                            prevV, nx, ny, nz, rgba, packedLight);
                }
            }
            prevRing = ring;
            prevV = vCur;
        }
    }

    /** Two-sided elliptical disc closing a rail end. */
    private static void emitRailDiscCap(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose, Vector3f centre,
                                        Vector3f right, Vector3f up, float halfW, float halfH, float[] rgba,
                                        int packedLight) {
        int n = CYLINDER_FACETS;
        Vector3f prev = null;
        Vector3f first = null;
        // Angles run from 0 to 2π inclusive, so the last point repeats the first and the fan
        // closes inside the loop. Each slice is a two-sided triangle from the centre.
        for (int k = 0; k <= n; k++) {
            double ang = 2.0 * Math.PI * k / n;
            Vector3f pt = new Vector3f(centre).fma((float) Math.cos(ang) * halfW, right)
                    .fma((float) Math.sin(ang) * halfH, up);
            if (prev != null) {
                emitTriDouble(cons, matrix, pose, centre, prev, pt, rgba, packedLight);
            } else {
                first = pt;
            }
            prev = pt;
        }
        if (first != null && prev != null) {
            emitTriDouble(cons, matrix, pose, centre, prev, first, rgba, packedLight);
        }
    }

    /** Open 8-sided cylinder from {@code a} to {@code b}. */
    public static void emitCylinderBetween(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose, Vector3f a,
                                           Vector3f b, float radius, float[] rgba, int packedLight) {
        Vector3f axis = new Vector3f(b).sub(a);
        float len = axis.length();
        // A zero-length span draws nothing, avoiding a division by zero below.
        if (len < 1e-5f) return;
        axis.div(len);
        // The seed is world up unless the axis is within about 26° of vertical, in which case it
        // is world X. Either way the cross product below stays well defined.
        Vector3f seed = Math.abs(axis.y) < 0.9f ? new Vector3f(0f, 1f, 0f) : new Vector3f(1f, 0f, 0f);
        // u and v are an orthonormal pair perpendicular to the axis, so both rings are true
        // circles of the given radius.
        Vector3f u = new Vector3f(axis).cross(seed).normalize();
        Vector3f v = new Vector3f(axis).cross(u).normalize();
        Vector3f[] ringA = new Vector3f[8];
        Vector3f[] ringB = new Vector3f[8];
        for (int i = 0; i < 8; i++) {
            double ang = 2.0 * Math.PI * i / 8.0;
            float cx = (float) Math.cos(ang) * radius;
            float cy = (float) Math.sin(ang) * radius;
            ringA[i] = new Vector3f(a).fma(cx, u).fma(cy, v);
            ringB[i] = new Vector3f(b).fma(cx, u).fma(cy, v);
        }
        for (int i = 0; i < 8; i++) {
            int j = (i + 1) % 8;
            // Each facet's normal points at its mid-angle in the u/v plane. UVs run 0..1 on every
            // facet.
            double angAvg = 2.0 * Math.PI * (i + 0.5) / 8.0;
            float nu = (float) Math.cos(angAvg);
            float nv = (float) Math.sin(angAvg);
            float nx = nu * u.x + nv * v.x;
            float ny = nu * u.y + nv * v.y;
            float nz = nu * u.z + nv * v.z;
            emitQuadUV(cons, matrix, pose, ringA[i], ringA[j], ringB[j], ringB[i], 0f, 0f, 1f, 1f, nx, ny, nz,
                    rgba, packedLight);
        }
    }

    /** Cylinder from {@code a} to {@code b} with a disc at each end. */
    public static void emitCappedCylinder(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose, Vector3f a,
                                          Vector3f b, float radius, float[] rgba, int packedLight) {
        emitCylinderBetween(cons, matrix, pose, a, b, radius, rgba, packedLight);
        // Rebuilds the same basis as emitCylinderBetween, so the discs' corners coincide with the
        // cylinder rings.
        Vector3f axis = new Vector3f(b).sub(a);
        float len = axis.length();
        if (len < 1e-5f) return;
        axis.div(len);
        Vector3f seed = Math.abs(axis.y) < 0.9f ? new Vector3f(0f, 1f, 0f) : new Vector3f(1f, 0f, 0f);
        Vector3f u = new Vector3f(axis).cross(seed).normalize();
        Vector3f v = new Vector3f(axis).cross(u).normalize();
        // The disc at a faces −axis and the one at b faces +axis. Both are two-sided in any case.
        emitDisc(cons, matrix, pose, a, u, v, radius, -axis.x, -axis.y, -axis.z, rgba, packedLight);
        emitDisc(cons, matrix, pose, b, u, v, radius, axis.x, axis.y, axis.z, rgba, packedLight);
    }

    /** Two-sided 8-sided disc in the {@code u}/{@code v} plane. */
    private static void emitDisc(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose, Vector3f centre,
                                 Vector3f u, Vector3f v, float radius, float nx, float ny, float nz, float[] rgba,
                                 int packedLight) {
        // A fan of eight slices from the centre, each a quad with the centre repeated. Both
        // windings are emitted so the disc shows from either side.
        for (int i = 0; i < 8; i++) {
            int j = (i + 1) % 8;
            double ai = 2.0 * Math.PI * i / 8.0;
            double aj = 2.0 * Math.PI * j / 8.0;
            Vector3f pi = new Vector3f(centre).fma((float) Math.cos(ai) * radius, u)
                    .fma((float) Math.sin(ai) * radius, v);
            Vector3f pj = new Vector3f(centre).fma((float) Math.cos(aj) * radius, u)
                    .fma((float) Math.sin(aj) * radius, v);
            emitQuadUV(cons, matrix, pose, new Vector3f(centre), pi, pj, new Vector3f(centre), 0f, 0f, 1f, 1f,
                    nx, ny, nz, rgba, packedLight);
            emitQuadUV(cons, matrix, pose, new Vector3f(centre), pj, pi, new Vector3f(centre), 0f, 0f, 1f, 1f,
                    -nx, -ny, -nz, rgba, packedLight);
        }
    }

    public static void emitFlatPlateAlongSpline(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                                Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                                SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                                int samples, float yOffset, float halfWidth, float halfHeight,
                                                float[] rgba, int packedLight) {
        // Keeps the plate centred laterally on the spline.
        emitFlatPlateAlongSpline(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, arc, samples, 0f, yOffset,
                halfWidth, halfHeight, rgba, packedLight);
    }

    /** Rectangular tube (four side faces, open ends) along the spline. */
    public static void emitFlatPlateAlongSpline(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                                Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                                SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                                int samples, float sideOffset, float yOffset, float halfWidth,
                                                float halfHeight, float[] rgba, int packedLight) {
        Vector3f[] prevCorners = null;
        Vector3f prevUp = null;
        Vector3f prevRight = null;
        float prevV = 0f;
        // Same t-spaced sampling and arc-based V as emitRail, so samples must be at least 1.
        // Cross-section corners are TL, TR, BR, BL, taken around right and up.
        for (int i = 0; i <= samples; i++) {
            float t = (float) i / samples;
            Vector3f p = CubicHermiteSpline.position(pFrom, mFrom, pTo, mTo, t);
            SplineFrame.Frame f = SplineFrame.at(frames, t);
            Vector3f right = f.right();
            Vector3f up = f.up();
            // The plate centre is offset in the local frame, so plates follow bank and pitch along
            // with the rails.
            Vector3f centre = new Vector3f(p).fma(sideOffset, right).fma(yOffset, up);
            Vector3f tl = new Vector3f(centre).fma(-halfWidth, right).fma(halfHeight, up);
            Vector3f tr = new Vector3f(centre).fma(halfWidth, right).fma(halfHeight, up);
            Vector3f br = new Vector3f(centre).fma(halfWidth, right).fma(-halfHeight, up);
            Vector3f bl = new Vector3f(centre).fma(-halfWidth, right).fma(-halfHeight, up);
            Vector3f[] cur = {tl, tr, br, bl};
            float vCur = arcAt(arc, t) / V_PER_METER;
            if (prevCorners != null) {
                // Faces are emitted top, right, bottom, left, each with the frame axis averaged
                // over its two stations. The ends stay open and are closed by the cap methods.
                float nx = (up.x + prevUp.x) * 0.5f;
                float ny = (up.y + prevUp.y) * 0.5f;
                float nz = (up.z + prevUp.z) * 0.5f;
                emitQuadUV(cons, matrix, pose, prevCorners[0], prevCorners[1], cur[1], cur[0], 0f, prevV, 1f, vCur,
                        nx, ny, nz, rgba, packedLight);
                nx = (right.x + prevRight.x) * 0.5f;
                ny = (right.y + prevRight.y) * 0.5f;
                nz = (right.z + prevRight.z) * 0.5f;
                emitQuadUV(cons, matrix, pose, prevCorners[1], prevCorners[2], cur[2], cur[1], 0f, prevV, 1f, vCur,
                        nx, ny, nz, rgba, packedLight);
                nx = -(up.x + prevUp.x) * 0.5f;
                ny = -(up.y + prevUp.y) * 0.5f;
                nz = -(up.z + prevUp.z) * 0.5f;
                emitQuadUV(cons, matrix, pose, prevCorners[2], prevCorners[3], cur[3], cur[2], 0f, prevV, 1f, vCur,
                        nx, ny, nz, rgba, packedLight);
                nx = -(right.x + prevRight.x) * 0.5f;
                ny = -(right.y + prevRight.y) * 0.5f;
                nz = -(right.z + prevRight.z) * 0.5f;
                emitQuadUV(cons, matrix, pose, prevCorners[3], prevCorners[0], cur[0], cur[3], 0f, prevV, 1f, vCur,
                        nx, ny, nz, rgba, packedLight);
            }
            prevCorners = cur;
            prevUp = up;
            prevRight = right;
            prevV = vCur;
        }
    }

    /** Round 8-sided tube along the spline at {@code yOffset} along up. */
    public static void emitTubeAlongSpline(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                           Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                           SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                           int samples, float yOffset, float radius, float[] rgba, int packedLight) {
        // Round version of emitRail with no side offset, a fixed 8 sides, and per-facet normals at
        // the mid-angles.
        float[] cosTable = new float[8];
        float[] sinTable = new float[8];
        for (int k = 0; k < 8; k++) {
            double ang = 2.0 * Math.PI * k / 8.0;
            cosTable[k] = (float) Math.cos(ang) * radius;
            sinTable[k] = (float) Math.sin(ang) * radius;
        }
        Vector3f[] prevRing = null;
        float prevV = 0f;
        for (int i = 0; i <= samples; i++) {
            float t = (float) i / samples;
            Vector3f p = CubicHermiteSpline.position(pFrom, mFrom, pTo, mTo, t);
            SplineFrame.Frame f = SplineFrame.at(frames, t);
            Vector3f right = f.right();
            Vector3f up = f.up();
            Vector3f center = new Vector3f(p).fma(yOffset, up);
            Vector3f[] ring = new Vector3f[8];
            for (int k = 0; k < 8; k++) {
                ring[k] = new Vector3f(center).fma(cosTable[k], right).fma(sinTable[k], up);
            }
            // V is the arc length at t divided by 2, keeping the same texture scale as the rails
            // and plates.
            float vCur = arcAt(arc, t) / V_PER_METER;
            if (prevRing != null) {
                for (int k = 0; k < 8; k++) {
                    int kn = (k + 1) % 8;
                    double angAvg = 2.0 * Math.PI * (k + 0.5) / 8.0;
                    float nu = (float) Math.cos(angAvg);
                    float nv = (float) Math.sin(angAvg);
                    float nx = nu * right.x + nv * up.x;
                    float ny = nu * right.y + nv * up.y;
                    float nz = nu * right.z + nv * up.z;
                    emitQuadUV(cons, matrix, pose, ring[k], ring[kn], prevRing[kn], prevRing[k], 0f, vCur, 1f,
                            prevV, nx, ny, nz, rgba, packedLight);
                }
            }
            prevRing = ring;
            prevV = vCur;
        }
    }

    /** Six faces of a box whose corners are indexed {@code along*4 + up*2 + right}
     *  (0 = negative side, 1 = positive side). */
    public static void emitBoxFaces(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose, Vector3f[] vs,
                                    Vector3f right, Vector3f up, Vector3f tan, float[] rgba, int packedLight) {
        // Faces in order: top (up bit set), bottom, right, left, front (along bit set), back. The
        // normals are the given axes, not derived from the corners, so callers must pass the axes
        // the corners were built along.
        emitQuadUV(cons, matrix, pose, vs[2], vs[3], vs[7], vs[6], 0f, 0f, 1f, 1f, up.x, up.y, up.z, rgba,
                packedLight);
        emitQuadUV(cons, matrix, pose, vs[0], vs[4], vs[5], vs[1], 0f, 0f, 1f, 1f, -up.x, -up.y, -up.z, rgba,
                packedLight);
        emitQuadUV(cons, matrix, pose, vs[1], vs[5], vs[7], vs[3], 0f, 0f, 1f, 1f, right.x, right.y, right.z,
                rgba, packedLight);
        emitQuadUV(cons, matrix, pose, vs[0], vs[2], vs[6], vs[4], 0f, 0f, 1f, 1f, -right.x, -right.y, -right.z,
                rgba, packedLight);
        emitQuadUV(cons, matrix, pose, vs[4], vs[6], vs[7], vs[5], 0f, 0f, 1f, 1f, tan.x, tan.y, tan.z, rgba,
                packedLight);
        emitQuadUV(cons, matrix, pose, vs[0], vs[1], vs[3], vs[2], 0f, 0f, 1f, 1f, -tan.x, -tan.y, -tan.z, rgba,
                packedLight);
    }

    /** A row of box fins along the spline, every {@code interval} of arc, on the side given by
     *  {@code sideSign}. */
    public static void emitFinSeries(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                     Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                     SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                     float interval, float lengthTan, float heightUp, float thicknessRight,
                                     float yOffset, float lateralOffset, float sideSign, float[] rgba,
                                     int packedLight) {
        float total = arc.totalLength();
        // Fins start half an interval in and repeat at that arc spacing. A non-positive interval
        // would never advance s.
        for (float s = interval * 0.5f; s < total; s += interval) {
            float t = SplineArcLength.tAtLength(arc, s);
            Vector3f p = CubicHermiteSpline.position(pFrom, mFrom, pTo, mTo, t);
            SplineFrame.Frame f = SplineFrame.at(frames, t);
            Vector3f right = f.right();
            Vector3f up = f.up();
            Vector3f tan = f.tangent();
            // The fin is placed so its inner face sits at lateralOffset on the chosen side. For
            // example, offset 0.4, thickness 0.1 and side −1 give a centre at −0.45, spanning −0.5
            // to −0.4.
            float lateralCentre = sideSign * (lateralOffset + thicknessRight * 0.5f);
            Vector3f c = new Vector3f(p).fma(yOffset, up).fma(lateralCentre, right);
            Vector3f[] vs = new Vector3f[8];
            for (int sw : new int[]{-1, 1}) {
                for (int sh : new int[]{-1, 1}) {
                    for (int sl : new int[]{-1, 1}) {
                        int idx = (sw + 1 >> 1) * 4 + (sh + 1 >> 1) * 2 + (sl + 1 >> 1);
                        vs[idx] = new Vector3f(c).fma(sw * lengthTan * 0.5f, tan).fma(sh * heightUp * 0.5f, up)
                                .fma(sl * thicknessRight * 0.5f, right);
                    }
                }
            }
            emitBoxFaces(cons, matrix, pose, vs, right, up, tan, rgba, packedLight);
        }
    }

    /** End caps for the rails at t=0 and/or t=1. The water style has none. */
    public static void emitRailCaps(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                    Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                    SplineFrame.Cache frames, float[] rgba, int packedLight,
                                    TrackGauge gauge, TrackStyle style, boolean capStart, boolean capEnd) {
        // Water track has no rails, so there is nothing to cap.
        if (style == TrackStyle.WATER) return;
        if (capStart) {
            emitRailCapAt(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, 0f, gauge, style, rgba, packedLight);
        }
        if (capEnd) {
            emitRailCapAt(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, 1f, gauge, style, rgba, packedLight);
        }
    }

    public static void emitRailCaps(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                    Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                    SplineFrame.Cache frames, float[] rgba, int packedLight,
                                    TrackGauge gauge, boolean capStart, boolean capEnd) {
        // Defaults the style to SKELETON, which gets the two standard rail discs.
        emitRailCaps(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, rgba, packedLight, gauge, TrackStyle.SKELETON,
                capStart, capEnd);
    }

    private static void emitRailCapAt(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                      Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                      SplineFrame.Cache frames, float t, TrackGauge gauge,
                                      TrackStyle style, float[] rgba, int packedLight) {
        // The cap lies in the right/up plane at the segment end, t = 0 or t = 1.
        Vector3f p = CubicHermiteSpline.position(pFrom, mFrom, pTo, mTo, t);
        SplineFrame.Frame f = SplineFrame.at(frames, t);
        Vector3f right = f.right();
        Vector3f up = f.up();
        if (style == TrackStyle.IBOX) {
            float off = TrackGeometry.railHalfOffset(gauge);
            float hs = gauge.tubeScale();
            for (float sideSign : new float[]{-1f, 1f}) {
                Vector3f c = new Vector3f(p).fma(sideSign * off, right);
                // Same sizes as the IBOX branch of emitRails, passed in the order half-height,
                // flange half-width, flange thickness, web half-width.
                emitIBeamCap(cons, matrix, pose, c, right, up, 0.085f * hs, 0.07f * hs, 0.025f * hs, 0.022f * hs, rgba,
                        packedLight);
            }
            return;
        }
        if (style == TrackStyle.SINGLE_RAIL) {
            // Same fixed, unscaled sizes as the SINGLE_RAIL beam in emitRails.
            emitIBeamCap(cons, matrix, pose, new Vector3f(p), right, up, 0.18f, 0.16f, 0.045f, 0.05f, rgba, packedLight);
            return;
        }
        // The remaining styles repeat the tube layout of emitRails, including the SIMPLE override,
        // so each disc matches its tube's ellipse.
        float off = TrackGeometry.railHalfOffset(gauge);
        float tw = TrackGeometry.railTubeHalfW(gauge);
        float th = TrackGeometry.railTubeHalfH(gauge);
        if (style == TrackStyle.SIMPLE) {
            tw = TrackGeometry.simpleRailTubeHalfW(gauge);
            th = TrackGeometry.simpleRailTubeHalfH(gauge);
        }
        float railY = 0f;
        for (float sideSign : new float[]{-1f, 1f}) {
            Vector3f c = new Vector3f(p).fma(sideSign * off, right).fma(railY, up);
            emitRailDiscCap(cons, matrix, pose, c, right, up, tw, th, rgba, packedLight);
        }
        // Water-coaster track also caps the raised outer rails, using the same lateral, rise and
        // radius as emitRails.
        if (style == TrackStyle.WATER_COASTER) {
            float oLat = TrackGeometry.mackOuterLateral(gauge);
            float oY = TrackGeometry.mackOuterRiseY(gauge);
            float oR = TrackGeometry.mackOuterRadius(gauge);
            for (float sideSign : new float[]{-1f, 1f}) {
                Vector3f c = new Vector3f(p).fma(sideSign * oLat, right).fma(oY, up);
                emitRailDiscCap(cons, matrix, pose, c, right, up, oR, oR, rgba, packedLight);
            }
        }
    }

    /** A straight 4-block extension of the water-coaster trough past a track end, in the
     *  direction {@code outward} along the end's tangent, closed by an end cap. V continues
     *  from {@code arcAtStart}. */
    public static void emitWaterCoasterApron(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                             Vector3f end, SplineFrame.Frame frame, float outward,
                                             float arcAtStart, TrackGauge gauge, float[] rgba, int packedLight) {
        // The apron runs straight along the end tangent, flipped by outward. V starts at
        // arcAtStart / 2 so its texture continues from the curved trough.
        ApronFrame af = apronFrame(frame, outward);
        float v0 = arcAtStart / V_PER_METER;
        float insideHalfW = TrackGeometry.waterCoasterChannelHalfWidth(gauge);
        float wall        = 0.06f * gauge.tubeScale();
        float floorY      = TrackGeometry.waterCoasterTroughFloorY(gauge);
        float rimY        = TrackGeometry.waterCoasterWallTopY(gauge);
        // A fixed 4-block length. Plates and walls use the same layout as emitWaterCoasterTrough.
        float len         = 4.0f;
        emitStraightPlate(cons, matrix, pose, end, af, len, v0,
                0f, floorY + wall * 0.5f, insideHalfW + wall, wall * 0.5f, rgba, packedLight);
        float wallBotY = floorY + wall;
        float wallCY   = (wallBotY + rimY) * 0.5f;
        float wallHH   = (rimY - wallBotY) * 0.5f;
        for (float sign : new float[]{-1f, +1f}) {
            emitStraightPlate(cons, matrix, pose, end, af, len, v0,
                    sign * (insideHalfW + wall * 0.5f), wallCY, wall * 0.5f, wallHH, rgba, packedLight);
        }
        // Close the far end of the trough.
        Vector3f farEnd = new Vector3f(end).fma(len, af.along());
        // The far end is closed by one rectangle from the floor bottom (floorY) to the rim,
        // spanning the outer wall faces. Its centre is (floorY + rimY)/2 with half-height (rimY −
        // floorY)/2.
        emitScaledRectCap(cons, matrix, pose,
                new Vector3f(farEnd).fma((floorY + rimY) * 0.5f, af.up()),
                af.right(), af.up(), insideHalfW + wall, (rimY - floorY) * 0.5f, rgba, packedLight);
    }

    /** Straight rectangular tube (four side faces) of length {@code len} from {@code start}. */
    private static void emitStraightPlate(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                          Vector3f start, ApronFrame af,
                                          float len, float v0,
                                          float sideOffset, float yOffset, float halfWidth, float halfHeight,
                                          float[] rgba, int packedLight) {
        Vector3f right = af.right();
        Vector3f up = af.up();
        Vector3f along = af.along();
        Vector3f c0 = new Vector3f(start).fma(sideOffset, right).fma(yOffset, up);
        Vector3f c1 = new Vector3f(c0).fma(len, along);
        Vector3f[] a = plateCorners(c0, right, up, halfWidth, halfHeight);
        Vector3f[] b = plateCorners(c1, right, up, halfWidth, halfHeight);
        // V advances by len/2. For example, the 4-block apron covers 2 V units beyond v0.
        float v1 = v0 + len / V_PER_METER;
        // Same top, right, bottom, left face order as emitFlatPlateAlongSpline. The normals are
        // exact axes because the plate is straight.
        emitQuadUV(cons, matrix, pose, a[0], a[1], b[1], b[0], 0f, v0, 1f, v1, up.x, up.y, up.z, rgba, packedLight);
        emitQuadUV(cons, matrix, pose, a[1], a[2], b[2], b[1], 0f, v0, 1f, v1, right.x, right.y, right.z, rgba, packedLight);
        emitQuadUV(cons, matrix, pose, a[2], a[3], b[3], b[2], 0f, v0, 1f, v1, -up.x, -up.y, -up.z, rgba, packedLight);
        emitQuadUV(cons, matrix, pose, a[3], a[0], b[0], b[3], 0f, v0, 1f, v1, -right.x, -right.y, -right.z, rgba, packedLight);
    }

    /** TL, TR, BR, BL of the rectangle `centre ± halfWidth·right ± halfHeight·up`. */
    private static Vector3f[] plateCorners(Vector3f centre, Vector3f right,
                                           Vector3f up, float halfWidth, float halfHeight) {
        return new Vector3f[]{
                new Vector3f(centre).fma(-halfWidth, right).fma(halfHeight, up),
                new Vector3f(centre).fma(halfWidth, right).fma(halfHeight, up),
                new Vector3f(centre).fma(halfWidth, right).fma(-halfHeight, up),
                new Vector3f(centre).fma(-halfWidth, right).fma(-halfHeight, up)};
    }

    /** Two-sided rectangle whose UVs scale with its size (one unit per 2 blocks). */
    private static void emitScaledRectCap(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                          Vector3f c, Vector3f right, Vector3f up,
                                          float hw, float hh, float[] rgba, int packedLight) {
        Vector3f tl = new Vector3f(c).fma(-hw, right).fma(hh, up);
        Vector3f tr = new Vector3f(c).fma(hw, right).fma(hh, up);
        Vector3f br = new Vector3f(c).fma(hw, right).fma(-hh, up);
        Vector3f bl = new Vector3f(c).fma(-hw, right).fma(-hh, up);
        // UVs scale with size at one unit per 2 blocks. For example, hw 0.56 gives u1 0.56 across
        // 1.12 blocks.
        float u1 = 2f * hw / 2f, v1 = 2f * hh / 2f;
        // The front normal is right × up. The back copy reverses the winding and negates it.
        Vector3f n = new Vector3f(right).cross(up);
        if (n.lengthSquared() > 1e-9f) n.normalize();
        emitQuadUV(cons, matrix, pose, tl, tr, br, bl, 0f, 0f, u1, v1, n.x, n.y, n.z, rgba, packedLight);
        emitQuadUV(cons, matrix, pose, tl, bl, br, tr, 0f, 0f, u1, v1, -n.x, -n.y, -n.z, rgba, packedLight);
    }

    /** Water surface over the water-coaster apron: one quad per block of its length, each with a
     *  full 0..1 UV. */
    public static void emitWaterCoasterApronSurface(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                                     Vector3f end, SplineFrame.Frame frame, float outward,
                                                     TrackGauge gauge, float[] rgba, int packedLight) {
        ApronFrame af = apronFrame(frame, outward);
        float halfW = TrackGeometry.waterCoasterChannelHalfWidth(gauge);
        // The waterline sits a fixed 0.30 above the end along up and does not scale with the
        // gauge.
        float wlY   = 0.30f;
        float len   = 4f;
        Vector3f base = new Vector3f(end).fma(wlY, af.up());
        // The 4-block length with one-block tiles gives 4 quads, each with a full 0..1 UV.
        int tiles  = Math.max(1, Math.round(len / WATER_SURFACE_TILE_M));
        float step = len / tiles;
        for (int i = 0; i < tiles; i++) {
            Vector3f a = new Vector3f(base).fma(i * step, af.along());
            Vector3f b = new Vector3f(base).fma((i + 1) * step, af.along());
            Vector3f l0 = new Vector3f(a).fma(-halfW, af.right());
            Vector3f r0 = new Vector3f(a).fma(halfW, af.right());
            Vector3f l1 = new Vector3f(b).fma(-halfW, af.right());
            Vector3f r1 = new Vector3f(b).fma(halfW, af.right());
            emitQuadUV(cons, matrix, pose, l0, r0, r1, l1, 0f, 0f, 1f, 1f, af.up().x, af.up().y, af.up().z, rgba,
                    packedLight);
        }
    }

    private record ApronFrame(Vector3f along, Vector3f up, Vector3f right) {}

    /** Orthonormal apron frame: along = tangent·outward, right = along × up (falling back to the
     *  frame's right·outward when degenerate). */
    private static ApronFrame apronFrame(SplineFrame.Frame frame, float outward) {
        // outward sets the direction along the tangent. Its magnitude is normalised away, and only
        // its sign matters.
        Vector3f along = new Vector3f(frame.tangent()).mul(outward).normalize();
        Vector3f up = new Vector3f(frame.up()).normalize();
        Vector3f right = new Vector3f(along).cross(up);
        // If the tangent runs along up, the cross product vanishes and the frame's right, scaled
        // by outward, is used instead.
        if (right.lengthSquared() < 1e-8f) right.set(frame.right()).mul(outward);
        right.normalize();
        return new ApronFrame(along, up, right);
    }

    private static void emitIBeamCap(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose, Vector3f c,
                                     Vector3f right, Vector3f up, float halfH, float flangeHalfW, float flangeThick,
                                     float webHalfW, float[] rgba, int packedLight) {
        // Same flange and web layout as emitIBeam, flattened into two-sided rectangles in the end
        // plane.
        float flangeCY = halfH - flangeThick * 0.5f;
        float flangeHH = flangeThick * 0.5f;
        emitRectCap(cons, matrix, pose, new Vector3f(c).fma(flangeCY, up), right, up, flangeHalfW, flangeHH, rgba,
                packedLight);
        emitRectCap(cons, matrix, pose, new Vector3f(c).fma(-flangeCY, up), right, up, flangeHalfW, flangeHH, rgba,
                packedLight);
        float webHalfH = halfH - flangeThick;
        if (webHalfH > 0.0001f) {
            emitRectCap(cons, matrix, pose, new Vector3f(c), right, up, webHalfW, webHalfH, rgba, packedLight);
        }
    }

    private static void emitRectCap(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose, Vector3f c,
                                    Vector3f right, Vector3f up, float hw, float hh, float[] rgba, int packedLight) {
        Vector3f tl = new Vector3f(c).fma(-hw, right).fma(hh, up);
        Vector3f tr = new Vector3f(c).fma(hw, right).fma(hh, up);
        Vector3f br = new Vector3f(c).fma(hw, right).fma(-hh, up);
        Vector3f bl = new Vector3f(c).fma(-hw, right).fma(-hh, up);
        // Two-sided, so the cap shows whichever way the track end faces.
        emitQuadDouble(cons, matrix, pose, tl, tr, br, bl, rgba, packedLight);
    }

    /** End caps for the spine (or the style's equivalent) at t=0 and/or t=1. */
    public static void emitSpineCaps(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                     Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                     SplineFrame.Cache frames, float[] rgba, int packedLight,
                                     TrackGauge gauge, TrackStyle style, boolean capStart, boolean capEnd) {
        // No style filtering happens here. emitSpineCapAt decides what, if anything, each style
        // gets.
        if (capStart) {
            emitSpineCapAt(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, 0f, gauge, style, rgba, packedLight);
        }
        if (capEnd) {
            emitSpineCapAt(cons, matrix, pose, pFrom, mFrom, pTo, mTo, frames, 1f, gauge, style, rgba, packedLight);
        }
    }

    private static void emitSpineCapAt(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                       Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                       SplineFrame.Cache frames, float t, TrackGauge gauge,
                                       TrackStyle style, float[] rgba, int packedLight) {
        Vector3f p = CubicHermiteSpline.position(pFrom, mFrom, pTo, mTo, t);
        SplineFrame.Frame f = SplineFrame.at(frames, t);
        Vector3f right = f.right();
        Vector3f up = f.up();
        Vector3f tan = f.tangent();
        // Water track gets one rectangle over the whole trough section, from the floor bottom up
        // to the rim. For example, depth 0.4, wall 0.06 and rim 0.12 give a centre at −0.17 with
        // half-height 0.29, spanning −0.46 to 0.12.
        if (style == TrackStyle.WATER) {
            // One rectangle covering the whole trough cross-section.
            float insideHalfW = TrackGeometry.waterChannelHalfWidth(gauge);
            float wall = 0.06f * gauge.tubeScale();
            float rim = 0.12f * gauge.tubeScale();
            float depth = TrackGeometry.waterTroughDepth(gauge);
            float hw = insideHalfW + wall;
            float cy = (rim - depth - wall) * 0.5f;
            float hh = (rim + depth + wall) * 0.5f;
            emitRectCap(cons, matrix, pose, new Vector3f(p).fma(cy, up), right, up, hw, hh, rgba, packedLight);
            return;
        }
        // No spine means no spine cap. Water-coaster track is also skipped, two branches below.
        if (style == TrackStyle.IBOX || style == TrackStyle.SINGLE_RAIL || style == TrackStyle.SIMPLE) return;
        // Square track caps its two chord tubes with discs facing along the tangent, at the same
        // offset, height and radius as the chords.
        if (style == TrackStyle.SQUARE) {
            float chordY = TrackGeometry.squareChordOffsetY(gauge);
            float r = 0.04f * gauge.tubeScale();
            float off = TrackGeometry.railHalfOffset(gauge);
            for (float sideSign : new float[]{-1f, 1f}) {
                Vector3f c = new Vector3f(p).fma(sideSign * off, right).fma(chordY, up);
                emitDisc(cons, matrix, pose, c, right, up, r, tan.x, tan.y, tan.z, rgba, packedLight);
            }
            return;
        }
        if (style == TrackStyle.WATER_COASTER) return;
        // Box track gets one two-sided rectangle matching the girder's width, height and spine
        // offset.
        if (style == TrackStyle.BOX) {
            float hw = 0.12f * gauge.widthScale();
            float hh = 0.13f * gauge.tubeScale();
            Vector3f c = new Vector3f(p).fma(TrackGeometry.spineOffsetY(gauge), up);
            Vector3f tl = new Vector3f(c).fma(-hw, right).fma(hh, up);
            Vector3f tr = new Vector3f(c).fma(hw, right).fma(hh, up);
            Vector3f br = new Vector3f(c).fma(hw, right).fma(-hh, up);
            Vector3f bl = new Vector3f(c).fma(-hw, right).fma(-hh, up);
            emitQuadDouble(cons, matrix, pose, tl, tr, br, bl, rgba, packedLight);
            return;
        }
        // Wooden track repeats the board layout of emitWoodenDeckTiled exactly, so each end face
        // covers one board's section.
        if (style == TrackStyle.WOODEN) {
            // One end face per deck board, laid out as in emitWoodenDeckTiled.
            float deckHalfW = TrackGeometry.railHalfOffset(gauge) + 0.3f * gauge.widthScale();
            float hh = 0.025f * gauge.tubeScale();
            float sleeperThick = 0.05f * gauge.tubeScale();
            float yc = -sleeperThick - hh;
            float pitch = 0.17f * gauge.widthScale();
            float gap = 0.035f * gauge.widthScale();
            int count = Math.max(1, Math.round(2f * deckHalfW / pitch));
            float actualPitch = 2f * deckHalfW / count;
            float boardHalfW = Math.max(0.01f, (actualPitch - gap) * 0.5f);
            for (int i = 0; i < count; i++) {
                float lat = -deckHalfW + (i + 0.5f) * actualPitch;
                Vector3f c = new Vector3f(p).fma(lat, right).fma(yc, up);
                Vector3f tl = new Vector3f(c).fma(-boardHalfW, right).fma(hh, up);
                Vector3f tr = new Vector3f(c).fma(boardHalfW, right).fma(hh, up);
                Vector3f br = new Vector3f(c).fma(boardHalfW, right).fma(-hh, up);
                Vector3f bl = new Vector3f(c).fma(-boardHalfW, right).fma(-hh, up);
                emitQuadDouble(cons, matrix, pose, tl, tr, br, bl, rgba, packedLight);
            }
            return;
        }
        // Triangle track and every other style cap the round spine. Triangle uses its own offset
        // and the 0.04 × tubeScale radius, and the rest use spineOffsetY and spineRadius.
        boolean tri = style == TrackStyle.TRIANGLE;
        float yOff = tri ? TrackGeometry.triangleSpineOffsetY(gauge) : TrackGeometry.spineOffsetY(gauge);
        float r = tri ? 0.04f * gauge.tubeScale() : TrackGeometry.spineRadius(gauge);
        Vector3f c = new Vector3f(p).fma(yOff, up);
        emitDisc(cons, matrix, pose, c, right, up, r, tan.x, tan.y, tan.z, rgba, packedLight);
    }

    /** Arc length at parameter {@code t}, linearly interpolated in the lookup table. */
    private static float arcAt(SplineArcLength.LookupTable arc, float t) {
        float[] ts = arc.tValues();
        float[] cum = arc.cumLength();
        // t values are clamped to the table's ends. The search assumes ascending tValues.
        if (t <= ts[0]) return cum[0];
        if (t >= ts[ts.length - 1]) return cum[cum.length - 1];
        // Finds the first entry at or above t and interpolates linearly within its step. For
        // example, ts {0, 0.5, 1} with lengths {0, 3, 5} gives 4 at t = 0.75. Zero-width steps
        // return the lower length.
        for (int i = 1; i < ts.length; i++) {
            if (ts[i] >= t) {
                float span = ts[i] - ts[i - 1];
                float frac = span > 1e-6f ? (t - ts[i - 1]) / span : 0f;
                return cum[i - 1] + frac * (cum[i] - cum[i - 1]);
            }
        }
        return cum[cum.length - 1];
    }

    private static void emitQuadUV(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose, Vector3f a, Vector3f b,
                                   Vector3f c, Vector3f d, float u0, float v0, float u1, float v1,
                                   float nx, float ny, float nz, float[] rgba, int packedLight) {
        // Corner UVs run a(u0,v0), b(u1,v0), c(u1,v1), d(u0,v1). One normal is shared by all four
        // corners.
        vertex(cons, matrix, pose, a, u0, v0, nx, ny, nz, rgba, packedLight);
        vertex(cons, matrix, pose, b, u1, v0, nx, ny, nz, rgba, packedLight);
        vertex(cons, matrix, pose, c, u1, v1, nx, ny, nz, rgba, packedLight);
        vertex(cons, matrix, pose, d, u0, v1, nx, ny, nz, rgba, packedLight);
    }

    private static void vertex(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose, Vector3f v, float u, float w,
                               float nx, float ny, float nz, float[] rgba, int packedLight) {
        // The position is transformed by matrix and the normal by the pose. No overlay is applied,
        // and the light passes through BakedLightScope.resolve with the untransformed coordinates.
        cons.addVertex(matrix, v.x, v.y, v.z).setColor(rgba[0], rgba[1], rgba[2], rgba[3]).setUv(u, w)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(BakedLightScope.resolve(v.x, v.y, v.z, packedLight))
                .setNormal(pose, nx, ny, nz);
    }
}
