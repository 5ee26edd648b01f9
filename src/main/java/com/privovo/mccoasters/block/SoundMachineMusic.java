package com.privovo.mccoasters.block;

import com.privovo.mccoasters.entity.CoasterCarEntity;
import com.privovo.mccoasters.network.StartCartMusicPacket;
import com.privovo.mccoasters.network.StopCartMusicPacket;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Resolves the MUSIC-mode redstone edge: picks a
 * {@link CoasterCarEntity} within the configured radius (occupied
 * carts first, then nearest) and starts a music loop on it.
 * Re-triggering while the bound cart still exists stops it.
 */
public final class SoundMachineMusic {
    /**
     * This range is wider than the largest search radius of 48, so players near the chosen cart
     * get the packets.
     */
    private static final double BROADCAST_RANGE = 96.0;

    private SoundMachineMusic() {}

    public static void toggle(ServerLevel level, BlockPos pos, SoundMachineBlockEntity be) {
        Vec3 centre = Vec3.atCenterOf(pos);
        int activeCart = be.getMusicCartId();
        // A bound cart means this edge is a stop request.
        if (activeCart != -1) {
            // Stop the previous loop.
            be.setMusicCartId(-1);
            Entity existing = level.getEntity(activeCart);
            if (existing != null && !existing.isRemoved()) {
                // Every client that still tracks the cart may hold its loop, wherever the cart has
                // gone since the start.
                PacketDistributor.sendToPlayersTrackingEntity(existing, new StopCartMusicPacket(activeCart));
                // Returning here keeps a stop edge from also starting music on another cart.
                return;
            }
        }
        // Find coaster cars within the configured range (the radius
        // AABB is a rough bound; the pick below uses exact distance).
        double r = be.getRadius();
        // The one-block box is grown by r on every side. With r = 16 it is a 33-block cube.
        AABB box = new AABB(pos).inflate(r);
        List<CoasterCarEntity> carts = level.getEntitiesOfClass(CoasterCarEntity.class, box,
                e -> !e.isRemoved());
        if (carts.isEmpty()) return;
        // Prefer occupied carts; among equals, the nearest wins.
        CoasterCarEntity best = null;
        boolean bestHasRider = false;
        double bestDistSqr = Double.MAX_VALUE;
        for (CoasterCarEntity cart : carts) {
            boolean rider = !cart.getPassengers().isEmpty();
            double d = cart.position().distanceToSqr(centre);
            if (d > r * r) continue;
            // Any cart with a rider beats every empty cart, whatever the distance. Among equals
            // the nearer cart wins, and on a distance tie the earlier cart in the list stays.
            boolean better = best == null
                    || (rider && !bestHasRider)
                    || (rider == bestHasRider && d < bestDistSqr);
            if (better) {
                best = cart; bestHasRider = rider; bestDistSqr = d;
            }
        }
        if (best == null) return;
        // The cart is bound before the broadcast so the next edge can stop it. This entity id is
        // not saved.
        be.setMusicCartId(best.getId());
        PacketDistributor.sendToPlayersNear(level, null,
                centre.x, centre.y, centre.z, BROADCAST_RANGE,
                new StartCartMusicPacket(best.getId(), be.getSoundId(), be.getVolume()),
                new CustomPacketPayload[0]);
    }
}
