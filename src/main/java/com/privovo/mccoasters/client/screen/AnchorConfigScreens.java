package com.privovo.mccoasters.client.screen;

import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.client.ClientCoasterLayouts;
import com.privovo.mccoasters.track.CoasterType;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Opens the per-anchor configuration screen for a track anchor, dispatching
 * on the {@link TrackAnchorBlockEntity} at the given position.
 */
public final class AnchorConfigScreens {

    private AnchorConfigScreens() {}

    /**
     * Open the per-anchor config screen for the anchor at {@code pos}.
     * No-ops if no {@link TrackAnchorBlockEntity} is present there.
     */
    public static void openFor(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        Level level = mc.level;
        if (level == null) return;
        // Returns without opening anything when the position holds no anchor block entity.
        if (!(level.getBlockEntity(pos) instanceof TrackAnchorBlockEntity be)) return;
        // Power is sampled once here, so the screen shows a snapshot that does not follow later
        // redstone changes.
        boolean powered = level.hasNeighborSignal(pos);
        CoasterType coasterType =
                ClientCoasterLayouts.typeOfAnchor(pos);
        boolean inverted = ClientCoasterLayouts.invertedOf(pos);
        // Arguments are positional and must stay in the constructor's parameter order.
        mc.setScreen(new AnchorConfigScreen(pos, be.getSegmentType(),
                be.getTargetSpeed(), powered, be.getOrientation(),
                be.getLabel(), be.getTangentMagnitudeScale(), be.isReverse(),
                be.getLocalOffset(), be.getBrakeStrength(),
                be.getLaunchThreshold(), be.getFrictionScale(),
                be.isPowerFollowsBehind(), be.isLocked(),
                coasterType, inverted, be.getLaunchAccel(),
                be.isFlumeSection(), be.getLaunchProfile()));
    }
}
