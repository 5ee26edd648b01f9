package com.privovo.mccoasters.track;

import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.wrench.WrenchRotation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Single source of the per-coaster attach point: the server reads its
 * {@link CoasterLayouts}, the client reads a registered {@link ClientLookup};
 * without one the coaster type falls back to {@link CoasterType#DEFAULT}. */
public final class AnchorSpine {
    private AnchorSpine() {}

    /** Client-side lookup of coaster types. */
    public interface ClientLookup {
        CoasterType ofAnchor(BlockPos pos);
        CoasterType ofConnection(TrackConnection conn);
    }

    /**
     * Volatile so a lookup registered on one thread is seen by readers on others; null until
     * registered.
     */
    private static volatile ClientLookup CLIENT = null;

    public static void registerClient(ClientLookup lookup) {
        CLIENT = lookup;
    }

    public static CoasterType typeOfAnchor(BlockGetter level, BlockPos pos) {
        // A server level always reads its saved layouts; the client lookup is consulted only for
        // other getters.
        if (level instanceof ServerLevel sl) return CoasterLayouts.get(sl).typeOfAnchor(pos);
        // Read once into a local so the null check and the call use the same lookup.
        ClientLookup c = CLIENT;
        return c != null ? c.ofAnchor(pos) : CoasterType.DEFAULT;
    }

    public static CoasterType typeOfConnection(BlockGetter level, TrackConnection conn) {
        if (level instanceof ServerLevel sl) return CoasterLayouts.get(sl).typeOf(conn);
        ClientLookup c = CLIENT;
        return c != null ? c.ofConnection(conn) : CoasterType.DEFAULT;
    }

    /** World-space attach point: the anchor spline point lifted by the coaster's
     * spine attach height along the anchor's local up. */
    public static Vec3 attachPoint(BlockGetter level, BlockPos pos, TrackAnchorBlockEntity anchor) {
        CoasterType type = typeOfAnchor(level, pos);
        Vector3f sp = TrackAnchorBlockEntity.splinePoint(pos, anchor);
        Quaternionf q = anchor.getOrientation();
        // The local normal is rotated into world space by the anchor's orientation; with up
        // (0,1,0) and an attach height of 0.5, the point sits 0.5 above the spline point.
        Vector3f up = q.transform(new Vector3f(WrenchRotation.LOCAL_NORMAL));
        float y = TrackGeometry.spineAttachY(type);
        return new Vec3(sp.x + up.x * y, sp.y + up.y * y, sp.z + up.z * y);
    }
}
