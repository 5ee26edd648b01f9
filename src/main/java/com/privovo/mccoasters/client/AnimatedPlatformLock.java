package com.privovo.mccoasters.client;

import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.entity.CoasterCarEntity;
import com.privovo.mccoasters.entity.CoasterCarPath;
import com.privovo.mccoasters.track.TrackConnection;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The shared "platform is animating &rarr; lock the train" decision for car rendering.
 *
 * <p>It reads live client state: whether any turntable, tilt or slide platform is animating
 * ({@link ClientTurntableTrackGraph} / {@link ClientTiltTrackGraph} / {@link ClientSlideTrackGraph}),
 * whether an endpoint of the car's current connection is animating, and the car's lead velocity.</p>
 */
public final class AnimatedPlatformLock {

    /** Rest-dead-zone on the train's leading speed; above it the train counts as moving. */
    private static final float REST_EPSILON = 0.1F;

    private AnimatedPlatformLock() {}

    /**
     * The platform-locked {@link CoasterCarPath.Pose}, or {@code null} to leave the car untouched
     * (no level, nothing is animating, no current frame, or the train is in motion).
     */
    @Nullable
    public static CoasterCarPath.Pose poseFor(CoasterCarEntity entity, @Nullable Level level, float partialTick) {
        if (level == null) return null;
        // Turntables count as tilt here too. This cheap level-wide check runs first, so nothing
        // per car is done while every platform is idle.
        boolean tiltActive = ClientTurntableTrackGraph.anyPlatformAnimating(level)
                || ClientTiltTrackGraph.anyPlatformAnimating(level);
        boolean slideActive = ClientSlideTrackGraph.anyPlatformAnimating(level);
        if (!tiltActive && !slideActive) return null;

        CoasterCarPath.CarFrame frame = entity.effectiveCurrentFrame();
        if (frame == null) return null;
        TrackConnection conn = frame.connection();

        // Slide-track connections are checked with the lift sensor, all others with the tilt sensor.
        boolean animating;
        // A non-null branch marks the connection as slide track, which is why only its endpoints'
        // lift state matters.
        if (ClientSlideTrackGraph.byBranch(conn) != null) {
            // Either endpoint lifting counts.
            animating = liftAnimating(level, conn.a()) || liftAnimating(level, conn.b());
        } else {
            // Either endpoint tilting counts.
            animating = tiltAnimating(level, conn.a()) || tiltAnimating(level, conn.b());
        }
        if (!animating) return null;
        // Lock only at rest, in either direction: -0.05 locks, 0.2 does not.
        if (Math.abs(entity.effectiveLeadVelocity()) > REST_EPSILON) return null;

        // The pose is sampled at partialTick, so the locked car stays in step with the animating
        // platform between ticks.
        return CoasterCarPath.poseAtPartial(level, frame, partialTick);
    }

    private static boolean tiltAnimating(Level level, BlockPos pos) {
        // A missing or different block entity counts as not tilting.
        return level.getBlockEntity(pos) instanceof TrackAnchorBlockEntity be
                && be.isTiltAnimating();
    }

    /**
     * Whether the {@link TrackAnchorBlockEntity} at {@code pos} reports its lift as animating;
     * false when there is no such block entity.
     */
    private static boolean liftAnimating(Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof TrackAnchorBlockEntity be
                && be.isLiftAnimating();
    }
}
