package com.privovo.mccoasters.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Settings of a {@link CameraBlock}: pitch, yaw offset from its facing and field of view, in the
 * camera screen's ranges, plus the last redstone input for edge detection. Saved and sent to clients.
 * It also remembers, in memory only, the player asked to render the pending shot.
 */
public class CameraBlockEntity extends BlockEntity {

    private static final String TAG_PITCH = "pitch";
    private static final String TAG_YAW = "yawOffset";
    private static final String TAG_FOV = "fov";
    private static final String TAG_POWERED = "powered";

    /** Degrees, positive looking down as a player's pitch does. */
    private float pitch = 0.0f;
    /** Degrees added to the facing's yaw (see {@link CameraBlock#captureYaw}). */
    private float yawOffset = 0.0f;
    /** Vertical field of view in degrees. */
    private float fov = 70.0f;
    /**
     * Last redstone input seen. Saved, so a camera reloaded while still powered takes no shot
     * until the power drops and rises again.
     */
    private boolean powered = false;
    /** The player asked to render the pending shot, or null; not saved, as the request is not. */
    @Nullable
    private UUID shooter;

    public CameraBlockEntity(BlockPos pos, BlockState state) {
        super(MCCoastersBlockEntities.CAMERA.get(), pos, state);
    }

    /** Read by the camera screen packet and by the shot request. */
    public float getPitch() { return pitch; }
    public float getYawOffset() { return yawOffset; }
    public float getFov() { return fov; }

    /** Clamps to the screen's ranges (pitch -90..90, yaw offset -180..180, fov 30..110), saves and syncs. */
    public void applyConfig(float pitch, float yawOffset, float fov) {
        this.pitch = clamp(pitch, -90f, 90f);
        this.yawOffset = clamp(yawOffset, -180f, 180f);
        this.fov = clamp(fov, 30f, 110f);
        setChanged();
        // Only the server pushes the new settings to clients.
        if (level != null && !level.isClientSide) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(getBlockPos(), state, state, Block.UPDATE_CLIENTS);
        }
    }

    /** Stores the redstone input; true when it rose from unpowered to powered. */
    public boolean risingEdge(boolean nowPowered) {
        boolean rose = nowPowered && !powered;
        // Every change is stored, the fall as well, so the next rise is seen as a new edge.
        if (nowPowered != powered) {
            powered = nowPowered;
            setChanged();
        }
        return rose;
    }

    /** Records the player asked to render the next shot; a later request replaces it. */
    public void awaitShot(UUID player) {
        shooter = player;
    }

    /** True when {@code player} was asked for the pending shot, which it then takes up. */
    public boolean takeShot(UUID player) {
        boolean asked = player.equals(shooter);
        // The request is used up, so a second upload for the same shot is refused.
        if (asked) shooter = null;
        return asked;
    }

    private static float clamp(float v, float lo, float hi) {
        // Example: a pitch of 120 becomes 90 and a fov of 10 becomes 30.
        return Math.max(lo, Math.min(hi, v));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putFloat(TAG_PITCH, pitch);
        tag.putFloat(TAG_YAW, yawOffset);
        tag.putFloat(TAG_FOV, fov);
        tag.putBoolean(TAG_POWERED, powered);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key keeps the current value; stored values are clamped again on load.
        if (tag.contains(TAG_PITCH)) pitch = clamp(tag.getFloat(TAG_PITCH), -90f, 90f);
        if (tag.contains(TAG_YAW)) yawOffset = clamp(tag.getFloat(TAG_YAW), -180f, 180f);
        if (tag.contains(TAG_FOV)) fov = clamp(tag.getFloat(TAG_FOV), 30f, 110f);
        // getBoolean reads a missing key as false, i.e. unpowered.
        powered = tag.getBoolean(TAG_POWERED);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The whole state goes to clients when the chunk is sent, the same as the data packet.
        saveAdditional(tag, registries);
        return tag;
    }
}
