/*
 * Gives a decorative footing block one fixed outline, a wide base slab under a narrower pier, the
 * same for every state, position and viewer.
 */
package com.privovo.mccoasters.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Decorative concrete footing for support columns: a wide base under a narrower pier.
 */
public class ConcreteFooterBlock extends Block {

    /**
     * Built once and shared: the base spans 1/16 to 15/16 across and the lower half high; the pier
     * spans 3/16 to 13/16 and fills the upper half.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            Shapes.box(1 / 16.0, 0, 1 / 16.0, 15 / 16.0, 0.5, 15 / 16.0),
            Shapes.box(3 / 16.0, 0.5, 3 / 16.0, 13 / 16.0, 1, 13 / 16.0));

    public ConcreteFooterBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }
}
