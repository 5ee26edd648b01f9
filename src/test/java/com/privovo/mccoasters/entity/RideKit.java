package com.privovo.mccoasters.entity;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;

import com.privovo.mccoasters.Game;
import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.network.ConnectAnchorsPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

/** Test helper for the car jobs: anchors and links built as a player builds them, and cars placed with the car item. */
public final class RideKit {
    private RideKit() {}

    /** A track anchor at (x, y, z) whose track leaves toward yaw (0 = north, 90 = west) and pitch (up +). */
    public static BlockPos anchor(int x, int y, int z, float yawDeg, float pitchDeg) {
        BlockPos p = new BlockPos(x, y, z);
        Game.level().setBlock(p, MCCoasters.TRACK_ANCHOR_BLOCK.get().defaultBlockState(), 3);
        TrackAnchorBlockEntity be = (TrackAnchorBlockEntity) Game.level().getBlockEntity(p);
        be.setOrientation(new Quaternionf().rotateY((float) Math.toRadians(yawDeg)).rotateX((float) Math.toRadians(pitchDeg)));
        return p;
    }

    public static TrackAnchorBlockEntity be(BlockPos anchor) {
        return (TrackAnchorBlockEntity) Game.level().getBlockEntity(anchor);
    }

    /** Links each anchor to the next with the linker's packet, in creative, standing between them. */
    public static void link(BlockPos... chain) {
        Game.gameMode(GameType.CREATIVE);
        for (int i = 0; i + 1 < chain.length; i++) {
            Vec3 mid = Vec3.atCenterOf(chain[i]).add(Vec3.atCenterOf(chain[i + 1])).scale(0.5);
            Game.stand(mid.add(1, -1, 0), mid);
            Game.send(new ConnectAnchorsPacket(chain[i], chain[i + 1], DyeColor.RED));
        }
    }

    /** Places a car on the anchor with the car item (creative), returns it. */
    public static CoasterCarEntity place(BlockPos anchor) {
        Game.player().stopRiding();
        Game.gameMode(GameType.CREATIVE);
        Game.stand(Vec3.atCenterOf(anchor).add(2, -1, 0), Vec3.atCenterOf(anchor));
        Game.hold(new ItemStack(MCCoasters.COASTER_CAR_ITEM.get()));
        Game.useOn(anchor, Direction.UP);
        List<CoasterCarEntity> cars = Game.level().getEntitiesOfClass(CoasterCarEntity.class, new AABB(anchor).inflate(1.5));
        return cars.get(cars.size() - 1);
    }

    /** The client level's copy of a server entity. */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> T client(T e) {
        return (T) Minecraft.getInstance().level.getEntity(e.getId());
    }

    /** Ticks until the condition holds (at most {@code max} ticks). */
    public static void tickUntil(BooleanSupplier done, int max) {
        for (int i = 0; i < max && !done.getAsBoolean(); i++) Game.tick(1);
        assertTrue(done.getAsBoolean(), "not reached in " + max + " ticks");
    }

    /** Whether the car runs on a connection counted from {@code from}. */
    public static boolean on(CoasterCarEntity car, BlockPos from) {
        return car.effectiveCurrentFrame().fromAnchor().equals(from);
    }
}
