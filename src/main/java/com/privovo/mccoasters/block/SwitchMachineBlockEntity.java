package com.privovo.mccoasters.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block entity of {@link SwitchMachineBlock}. Keeps whether the switch's ports were turned around
 * (reversed), so a reconfigure or the screen can restore it. The rest lives in the SwitchGraph.
 */
public class SwitchMachineBlockEntity extends BlockEntity {

    private static final String TAG_REVERSED = "reversed";

    /** Not sent to clients: the switch screen gets it in its open packet. */
    private boolean reversed = false;

    public SwitchMachineBlockEntity(BlockPos pos, BlockState state) {
        super(MCCoastersBlockEntities.SWITCH_MACHINE.get(), pos, state);
    }

    /** Read when the screen opens and before a reconfigure tears the ports down. */
    public boolean isReversed() { return reversed; }

    /**
     * Records the flag only; the caller turns the three port anchors around itself (the switch
     * config handler does so before calling this).
     */
    public void setReversed(boolean reversed) {
        this.reversed = reversed;
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean(TAG_REVERSED, reversed);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key reads as false, the unreversed default.
        reversed = tag.getBoolean(TAG_REVERSED);
    }
}
