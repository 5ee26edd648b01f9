// Stand-in for the host class net.minecraft.world.level.block.Blocks.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The few host blocks a world needs: air, stone to build against, still water, and a redstone power source. */
public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air().replaceable().noCollission()) {
        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return Shapes.empty(); }
    });
    public static final Block STONE = register("stone", new Block(Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F)));
    /**
     * Here water is a plain block that reports a still water source, with no LEVEL property,
     * unlike the host's liquid block.
     */
    public static final Block WATER = register("water", new Block(Properties.of().mapColor(MapColor.WATER).replaceable().noCollission()) {
        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return Shapes.empty(); }

        @Override
        protected FluidState getFluidState(BlockState state) { return Fluids.WATER.getSource(false); }
    });
    /** Powers every neighbour at strength 15. */
    public static final Block REDSTONE_BLOCK = register("redstone_block", new Block(Properties.of().mapColor(MapColor.FIRE).strength(5.0F, 6.0F)) {
        @Override
        protected boolean isSignalSource(BlockState state) { return true; }

        @Override
        protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 15; }
    });

    private Blocks() {}

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
