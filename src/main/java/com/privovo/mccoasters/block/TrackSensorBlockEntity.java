package com.privovo.mccoasters.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Server-side state backing {@link TrackSensorBlock}. Persists the user-chosen
 * {@link OutputMode} and window depth so they survive world reload, plus the
 * transient {@code signal} that the server tick recomputes.
 *
 * <p>The {@code signal} is read by {@code TrackSensorBlock#getSignal()} so any
 * neighbour polling redstone input sees the latest value without forcing
 * neighbours to re-fire on every tick.
 */
public class TrackSensorBlockEntity extends BlockEntity {
    /** Default detection-window depth in blocks. */
    public static final int DEFAULT_DEPTH = 2;
    /**
     * Bounds for every stored depth, whether it was set from the screen or loaded from NBT.
     */
    public static final int MIN_DEPTH = 1;
    public static final int MAX_DEPTH = 12;

    private static final String TAG_MODE  = "mode";
    private static final String TAG_DEPTH = "depth";

    private OutputMode mode = OutputMode.BOOLEAN;
    private int windowDepth = DEFAULT_DEPTH;
    /** Cached signal value (0-15). Set by the server-tick; never persisted. */
    private int signal = 0;

    public TrackSensorBlockEntity(BlockPos pos, BlockState state) {
        super(MCCoastersBlockEntities.TRACK_SENSOR.get(), pos, state);
    }

    public OutputMode getMode() { return mode; }

    public int getWindowDepth() { return windowDepth; }

    /**
     * Reads 0 after a reload until the first server tick recomputes it.
     */
    public int getSignal() { return signal; }

    public void setMode(OutputMode mode) {
        // Skips the save and the client sync when the mode is unchanged.
        if (this.mode != mode) {
            this.mode = mode;
            markDirtyAndBroadcast();
        }
    }

    /**
     * Out-of-range depths are clamped, not rejected: 0 becomes 1 and 20 becomes 12. An unchanged
     * result skips the save and the sync.
     */
    public void setWindowDepth(int depth) {
        int clamped = Math.max(MIN_DEPTH, Math.min(MAX_DEPTH, depth));
        if (this.windowDepth != clamped) {
            this.windowDepth = clamped;
            markDirtyAndBroadcast();
        }
    }

    /**
     * Update the cached signal. Returns {@code true} when the value actually
     * changed so the caller can trigger a {@code level.updateNeighborsAt(...)}
     * — that's how downstream redstone components see edges without re-running
     * for every tick where the cart count is stable.
     */
    public boolean updateSignal(int newSignal) {
        // Clamped to redstone range before comparing, so with 15 cached, an input of 20 reports no
        // change.
        int clamped = Math.max(0, Math.min(15, newSignal));
        if (signal == clamped) return false;
        this.signal = clamped;
        return true;
    }

    private void markDirtyAndBroadcast() {
        setChanged();
        // Only the server pushes updates. Old and new state are the same, so this only triggers
        // the block entity data sync to clients.
        if (level != null && !level.isClientSide) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(getBlockPos(), state, state, Block.UPDATE_CLIENTS);
        }
    }

    // ---- NBT --------------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString(TAG_MODE, mode.name());
        tag.putInt(TAG_DEPTH, windowDepth);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Missing keys keep the field defaults, and BOOLEAN is passed as the fallback mode.
        if (tag.contains(TAG_MODE)) {
            mode = OutputMode.byName(tag.getString(TAG_MODE), OutputMode.BOOLEAN);
        }
        if (tag.contains(TAG_DEPTH)) {
            // Stored depths outside 1..12 are clamped on load.
            windowDepth = Math.max(MIN_DEPTH, Math.min(MAX_DEPTH, tag.getInt(TAG_DEPTH)));
        }
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Carries mode and depth to clients when the chunk is sent, alongside the data packet
        // above.
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }
}
