/*
 * A single-stack wrench whose block clicks split three ways. A fence panel is toggled on both
 * sides. A track anchor is handed, on the physical client only, to ClientHooks.wrenchDispatch
 * along with the player and position. Any other block returns PASS so normal handling continues.
 * The tooltip adds a gray description line and a dark gray hint line.
 */
package com.privovo.mccoasters.item;

import com.privovo.mccoasters.ClientHooks;
import com.privovo.mccoasters.block.ToggleableFenceBlock;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

public class TrackWrenchItem extends Item {

    public TrackWrenchItem(Properties properties) {
        super(properties.stacksTo(1));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.mccoasters.track_wrench.desc").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.mccoasters.track_wrench.hint").withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();

        // Clicking a fence panel toggles it before anything else.
        if (ctx.getPlayer() != null && level.getBlockState(pos).getBlock() instanceof ToggleableFenceBlock) {
            ToggleableFenceBlock.toggleFromClick(
                    level, pos, level.getBlockState(pos),
                    ctx.getClickLocation(), ctx.getClickedFace(), ctx.getPlayer());
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        // Non-anchor blocks return PASS so the game's normal block interaction can still run.
        if (!(level.getBlockEntity(pos) instanceof TrackAnchorBlockEntity)) {
            return InteractionResult.PASS;
        }

        // The dist check keeps the ClientHooks call off a dedicated server, and the server side
        // does nothing for anchors.
        if (level.isClientSide && FMLEnvironment.dist == Dist.CLIENT) {
            ClientHooks.wrenchDispatch(ctx.getPlayer(), pos);
        }
        // The client reports SUCCESS and the server reports CONSUME, so the click counts as used
        // on both sides.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
