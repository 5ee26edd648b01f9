package com.privovo.mccoasters.client;

import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.DropTrackRecord;
import com.privovo.mccoasters.track.SlideTrackRecord;
import com.privovo.mccoasters.track.TiltTrackRecord;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.TurntableTrackRecord;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * Client-side mirror of coaster-layout data:
 * anchorPos → CoasterType, anchorPos → cart design id, and the set of
 * inverted anchors.
 *
 * <p>Replacing the types or the inverted set drops the cached track
 * meshes, light ramps and foam chains so they are rebuilt.
 */
public final class ClientCoasterLayouts {
    /**
     * Anchors with no entry read as CoasterType.DEFAULT, so a type lookup never returns null.
     */
    private static final Map<BlockPos, CoasterType> TYPE_BY_ANCHOR =
            new HashMap<>();

    private static final Map<BlockPos, String> DESIGN_BY_ANCHOR =
            new HashMap<>();

    /** Inverted anchor positions. */
    private static final Set<BlockPos> INVERTED_ANCHORS = new HashSet<>();

    private ClientCoasterLayouts() {}

    public static CoasterType typeOfAnchor(BlockPos anchorPos) {
        return TYPE_BY_ANCHOR.getOrDefault(anchorPos, CoasterType.DEFAULT);
    }

    /** Convenience: look up by canonical track connection's anchor A. */
    public static CoasterType typeOf(TrackConnection conn) {
        // The lookup goes through the canonical form's anchor A, so a connection and its reverse
        // resolve to the same key.
        return typeOfAnchor(conn.canonical().a());
    }

    public static boolean invertedOf(BlockPos anchorPos) {
        return INVERTED_ANCHORS.contains(anchorPos);
    }

    public static boolean invertedOf(TrackConnection conn) {
        return INVERTED_ANCHORS.contains(conn.canonical().a());
    }

    /**
     * Cart design id registered at {@code pos} — {@code null} if unset
     * or if {@code pos} is {@code null}.
     */
    public static String designOf(BlockPos pos) {
        return pos == null ? null : DESIGN_BY_ANCHOR.get(pos);
    }

    /**
     * Cart design id for the segment whose ANY dock is at
     * {@code layoutAnchor}. Drop / tilt / turntable / slide tracks
     * own several port positions, and a design may be registered
     * under a sibling position rather than {@code layoutAnchor}
     * itself; this consolidates the lookup so every port on the
     * same segment yields the same string.
     *
     * <p>Returns {@code null} when no design is registered for any
     * port on the same segment OR when {@code layoutAnchor} doesn't
     * resolve to any registered segment.
     */
    public static String designForCart(BlockPos layoutAnchor) {
        if (layoutAnchor == null) return null;
        // Fast path: direct hit.
        String direct = DESIGN_BY_ANCHOR.get(layoutAnchor);
        if (direct != null) return direct;
        // Drop tracks — check sibling port positions on the segment.
        DropTrackRecord dr = ClientDropTrackGraph.byPort(layoutAnchor);
        if (dr != null) {
            return firstDockDesign(
                    dr.nearBottom(), dr.farBottom(),
                    dr.nearTop(),    dr.farTop());
        }
        // Reached only when no drop record owns the port. The first graph that owns the port
        // decides the result, even when that result is null.
        TiltTrackRecord ti = ClientTiltTrackGraph.byPort(layoutAnchor);
        if (ti != null) {
            return firstDockDesign(ti.entryDock(), ti.tiltedExitDock());
        }
        TurntableTrackRecord tt = ClientTurntableTrackGraph.byPort(layoutAnchor);
        if (tt != null) {
            return firstDockDesign(tt.straightA(), tt.straightB(),
                    tt.rotatedC(), tt.rotatedD());
        }
        SlideTrackRecord sl = ClientSlideTrackGraph.byPort(layoutAnchor);
        if (sl != null) {
            return firstDockDesign(sl.defaultEntry(), sl.defaultExit(),
                    sl.slidEntry(), sl.slidExit());
        }
        return null;
    }

    /**
     * Returns the design of the first dock in argument order that has one, so the order sets
     * priority when several ports carry designs.
     */
    private static String firstDockDesign(BlockPos... docks) {
        for (BlockPos d : docks) {
            String s = DESIGN_BY_ANCHOR.get(d);
            if (s != null) return s;
        }
        return null;
    }

    public static void replaceCartDesigns(Map<BlockPos, String> snapshot) {
        // Clearing first means anchors missing from the snapshot lose their design. Cart designs
        // do not affect rendering, so no caches are dropped here.
        DESIGN_BY_ANCHOR.clear();
        DESIGN_BY_ANCHOR.putAll(snapshot);
    }

    /**
     * Full replace: anchors absent from the snapshot fall back to DEFAULT.
     */
    public static void replaceAll(Map<BlockPos, CoasterType> snapshot) {
        TYPE_BY_ANCHOR.clear();
        TYPE_BY_ANCHOR.putAll(snapshot);
        // Type change alters the rendered track — drop caches.
        TrackMeshStore.clear();
        SplineRibbonRenderer.clearLightRamps();
        SplineRibbonRenderer.clearFoamChains();
    }

    public static void replaceInverted(Collection<BlockPos> invertedAnchors) {
        INVERTED_ANCHORS.clear();
        INVERTED_ANCHORS.addAll(invertedAnchors);
        // Inverted set changes the rendered track — drop caches.
        TrackMeshStore.clear();
        SplineRibbonRenderer.clearLightRamps();
        SplineRibbonRenderer.clearFoamChains();
    }

    /**
     * Empties both maps, the inverted set and the render caches together, so nothing rebuilt later can draw on
     * stale layout data.
     */
    public static void clear() {
        TYPE_BY_ANCHOR.clear();
        DESIGN_BY_ANCHOR.clear();
        INVERTED_ANCHORS.clear();
        TrackMeshStore.clear();
        SplineRibbonRenderer.clearLightRamps();
        SplineRibbonRenderer.clearFoamChains();
    }
}
