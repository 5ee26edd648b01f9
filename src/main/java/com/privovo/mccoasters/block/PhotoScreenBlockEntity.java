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

    @Nullable private BlockPos linkedCamera = null;

    public PhotoScreenBlockEntity(BlockPos pos, BlockState state) {
        super(MCCoastersBlockEntities.PHOTO_SCREEN.get(), pos, state);
    }

    @Nullable
    public BlockPos getLinkedCamera() { return linkedCamera; }

    public void setLinkedCamera(BlockPos camera) {
        this.linkedCamera = camera.immutable();
        setChanged();
        if (level != null && !level.isClientSide) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(getBlockPos(), state, state, Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (linkedCamera != null) tag.putLong(TAG_CAMERA, linkedCamera.asLong());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        linkedCamera = tag.contains(TAG_CAMERA) ? BlockPos.of(tag.getLong(TAG_CAMERA)) : null;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }
}
