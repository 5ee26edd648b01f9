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

import org.jetbrains.annotations.Nullable;

/**
 * The camera a {@link PhotoScreenBlock} shows, set by the Photo Linker. Saved and sent to clients,
 * where the renderer reads it.
 */
public class PhotoScreenBlockEntity extends BlockEntity {

    private static final String TAG_CAMERA = "camera";

    /** Null until the Photo Linker binds a camera; while null the screen shows nothing. */
    @Nullable private BlockPos linkedCamera = null;

    public PhotoScreenBlockEntity(BlockPos pos, BlockState state) {
        super(MCCoastersBlockEntities.PHOTO_SCREEN.get(), pos, state);
    }

    /** The camera whose latest photo the renderer draws, or null when none is linked. */
    @Nullable
    public BlockPos getLinkedCamera() { return linkedCamera; }

    /**
     * Binds the screen to {@code camera}, replacing any earlier link, then saves and syncs. The
     * caller checks that a camera is there; this does not.
     */
    public void setLinkedCamera(BlockPos camera) {
        // Kept immutable, because a mutable position from the caller could change under the link.
        this.linkedCamera = camera.immutable();
        setChanged();
        // Only the server pushes the new link to clients, where the renderer picks it up.
        if (level != null && !level.isClientSide) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(getBlockPos(), state, state, Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // An unlinked screen writes no key, which loads back as unlinked.
        if (linkedCamera != null) tag.putLong(TAG_CAMERA, linkedCamera.asLong());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Set in both cases, so an update tag without a camera clears a stale link on the client.
        linkedCamera = tag.contains(TAG_CAMERA) ? BlockPos.of(tag.getLong(TAG_CAMERA)) : null;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Carries the link to clients when the chunk is sent, alongside the data packet above.
        saveAdditional(tag, registries);
        return tag;
    }
}
