package com.privovo.mccoasters.track.element;

import com.privovo.mccoasters.track.TrackConnection;

import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;

import org.joml.Vector3f;

/**
 * The element placement rule, kept free of world state: an element may
 * only start at a track end whose forward direction points away from its
 * single neighbour.
 */
public final class ElementPlacement {

    public enum Verdict {
        /** A free end facing away from its neighbour (or with none). */
        OK,
        /** Two or more connections: not a free end. */
        NOT_END,
        /** Forward points toward the neighbour. */
        FACES_TRACK
    }

    private ElementPlacement() {}

    /**
     * @param anchor                the endpoint's grid position
     * @param forward               its forward direction
     * @param anchorSplinePoint     where that endpoint's spline node sits
     * @param connectionsAtAnchor   the connections touching it
     * @param neighbourSplinePoint  a neighbour's spline point, or null if unknown
     */
    public static Verdict evaluate(
            BlockPos anchor,
            Vector3f forward,
            Vector3f anchorSplinePoint,
            List<TrackConnection> connectionsAtAnchor,
            Function<BlockPos, Vector3f> neighbourSplinePoint) {
        // Two or more connections mean a through point, never a free end.
        if (connectionsAtAnchor.size() >= 2) return Verdict.NOT_END;
        if (connectionsAtAnchor.size() == 1) {
            BlockPos nb = connectionsAtAnchor.get(0).other(anchor);
            Vector3f nbPoint = neighbourSplinePoint.apply(nb);
            // With the neighbour's spline point unknown, no direction check is made and the end
            // passes.
            if (nbPoint != null) {
                // Any forward component toward the neighbour is rejected.
                Vector3f toNb = new Vector3f(nbPoint).sub(anchorSplinePoint);
                // Only a positive dot rejects, so a forward exactly perpendicular to the neighbour
                // is accepted.
                if (forward.dot(toNb) > 0f) return Verdict.FACES_TRACK;
            }
        }
        // An end with no connections is accepted.
        return Verdict.OK;
    }
}
