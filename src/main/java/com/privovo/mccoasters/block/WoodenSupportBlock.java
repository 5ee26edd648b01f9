package com.privovo.mccoasters.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Wooden support scaffold of one plank wood. Track and planks passing through carve it away: the
 * shape is the block entity's masked shape, and its renderer draws the carved column.
 */
public class WoodenSupportBlock extends Block implements EntityBlock {

    /** Plank wood name, e.g. "oak" (a WoodType serialized name). */
    private final String wood;

    public WoodenSupportBlock(String wood, BlockBehaviour.Properties properties) {
        super(properties);
        this.wood = wood;
    }

    /**
     * The plank wood name. The renderer takes its planks texture from it, and a veneer request
     * leaves the support alone when it already names the requested wood.
     */
    public String wood() { return wood; }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WoodenSupportBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The block entity renderer draws the carved column instead of a block model.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Until its block entity exists the support is a full cube, as an uncut mask would give.
        return level.getBlockEntity(pos) instanceof WoodenSupportBlockEntity be ? be.shape() : Shapes.block();
    }
}
