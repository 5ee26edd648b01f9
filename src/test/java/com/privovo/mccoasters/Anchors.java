package com.privovo.mccoasters;

import static com.privovo.mccoasters.Game.*;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** Test helper for the track jobs: bare anchors and blocks to build on, and a link made with the linker. */
public final class Anchors {
    private Anchors() {}

    /** A stone block at {@code pos}. */
    public static BlockPos stone(BlockPos pos) {
        level().setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        return pos;
    }

    /** A bare anchor (identity orientation: forward is -Z) at {@code pos}. */
    public static BlockPos anchor(BlockPos pos) {
        level().setBlock(pos, MCCoasters.TRACK_ANCHOR_BLOCK.get().defaultBlockState(), 3);
        return pos;
    }

    /** Stands the player 3 blocks east of {@code pos}, at its height, looking at it. */
    public static void near(BlockPos pos) {
        stand(new Vec3(pos.getX() + 3.5, pos.getY(), pos.getZ() + 0.5), Vec3.atCenterOf(pos));
    }

    /** Links a to b with the track linker, in creative (free), from beside a; back to survival after. */
    public static void link(BlockPos a, BlockPos b) {
        gameMode(GameType.CREATIVE);
        near(a);
        hold(new ItemStack(MCCoasters.TRACK_LINKER_ITEM.get()));
        useOn(a, Direction.UP);
        useOn(b, Direction.UP);
        gameMode(GameType.SURVIVAL);
    }
}
