package com.privovo.mccoasters.block;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Owns the per-column cut mask for a {@link WoodenSupportBlock} and its derived {@link VoxelShape}.
 *
 * <p>The mask is synced to clients. The shape is NOT part of the sync packet —
 * {@link #rebuildShape()} reconstructs it on both sides from the same mask bytes.</p>
 */
public class WoodenSupportBlockEntity extends BlockEntity {

    private static final String TAG_MASK = "Mask";

    /** Per-column cut mask, see {@link WoodenSupportMask}. */
    private byte[] mask;

    /** Cached shape derived from {@link #mask}. Rebuilt on mask change. */
    private VoxelShape shape;

    public WoodenSupportBlockEntity(BlockPos pos, BlockState state) {
        super(MCCoastersBlockEntities.WOODEN_SUPPORT.get(), pos, state);
        this.mask = newFullMask();
        this.shape = Shapes.block();
    }

    /** Flat 64-column mask, every cell fully solid (matches a whole-block static placement). */
    private static byte[] newFullMask() {
        return WoodenSupportMask.newFull();
    }

    public byte[] mask() {
        return mask;
    }

    public VoxelShape shape() {
        return shape;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // The server re-derives the mask from the world as it is now, since nearby track or planks
        // may have changed while it was unloaded. Clients rebuild the shape from the mask they
        // received.
        if (level instanceof ServerLevel sl) {
            recomputeMask(sl);
        } else {
            rebuildShape();
        }
    }

    /** Server-only: re-derive the cut mask from nearby track and plank geometry. */
    public void recomputeMask() {
        if (!(level instanceof ServerLevel sl)) return;
        recomputeMask(sl);
    }

    private void recomputeMask(ServerLevel sl) {
        byte[] next = WoodenSupportMask.compute(sl, getBlockPos());
        // Only a real change marks the entity dirty and resends it, so repeated refreshes with the
        // same result cost no packets.
        if (!Arrays.equals(next, mask)) {
            mask = next;
            rebuildShape();
            setChanged();
            BlockState st = getBlockState();
            // Old and new state are the same because only block entity data changed. The update
            // makes clients receive the new mask through the update tag.
            sl.sendBlockUpdated(getBlockPos(), st, st, Block.UPDATE_CLIENTS);
        }
    }

    private void rebuildShape() {
        shape = buildShape(mask);
    }

    private static VoxelShape buildShape(byte[] mask) {
        // An uncut mask gives the full cube, the same as the constructor's default shape.
        if (!WoodenSupportMask.anyCut(mask)) return Shapes.block();
        final int g = WoodenSupportMask.GRID;
        final double step = 1.0 / g;
        VoxelShape acc = Shapes.empty();
        for (int cz = 0; cz < g; cz++) {
            for (int cx = 0; cx < g; cx++) {
                // Each box is 1/8 block wide. lo and hi are 16ths, so lo 0 and hi 10 span y 0 to
                // 0.625.
                int c = cz * g + cx;
                int lo = WoodenSupportMask.loAt(mask, c);
                int hi = WoodenSupportMask.hiAt(mask, c);
                if (hi <= lo) continue;  // column fully cleared / zero-height ribbon
                acc = Shapes.or(acc, Shapes.box(
                        cx * step, lo / 16.0, cz * step,
                        (cx + 1) * step, hi / 16.0, (cz + 1) * step));
            }
        }
        return acc.isEmpty() ? Shapes.empty() : acc;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The tag gets its own copy of the array, separate from the live field.
        tag.putByteArray(TAG_MASK, mask.clone());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains(TAG_MASK)) {
            byte[] m = tag.getByteArray(TAG_MASK);
            // A stored mask of any other length is ignored and the current mask stays, so the
            // column accessors never index past 128 bytes.
            if (m.length == WoodenSupportMask.MASK_LEN) {
                mask = m;
            }
        }
        // The shape is rebuilt even when no mask was read, so it always matches whatever mask is
        // held.
        rebuildShape();
    }

    // --- client sync ---

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The update tag carries the mask, so the client's shape is built from the same bytes as
        // the server's.
        saveAdditional(tag, registries);
        return tag;
    }
}
