package com.privovo.mccoasters.block;

import com.privovo.mccoasters.menu.CartWorkstationMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The cart workstation: right-click opens the voxel car editor, a {@link CartWorkstationMenu} with
 * a slot for coaster cars to stamp.
 */
public class CartWorkstationBlock extends Block {

    public CartWorkstationBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client screen opens when the server opens the menu.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        player.openMenu(new SimpleMenuProvider(
                (id, inventory, p) -> new CartWorkstationMenu(id, inventory, ContainerLevelAccess.create(level, pos)),
                getName()));
        return InteractionResult.CONSUME;
    }
}
