/*
 * Links a tracker to a track anchor and fetches that anchor's ride stats. A block click on an
 * anchor sends a link request with the anchor position. An air click reads the LINKED_ANCHOR
 * component on the stack and sends a stats request for it. The tooltip shows that position when
 * present. Packets are sent whenever the level is client-side, without the physical-side check the
 * other tools use.
 */
package com.privovo.mccoasters.item;

import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.network.LinkRideTrackerPacket;
import com.privovo.mccoasters.network.RequestRideStatsPacket;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Right-click a {@link TrackAnchorBlockEntity} to ask the server to bind the
 * tracker to it, then right-click in the air to request that anchor's ride stats.
 *
 * <p>Linkage state lives on the stack itself via {@link MCCoasters#LINKED_ANCHOR}.
 */
public class RideTrackerItem extends Item {

    public RideTrackerItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.mccoasters.ride_tracker.desc").withStyle(ChatFormatting.GRAY));
        // The linked line is added only while the component is present, so an unlinked tracker
        // shows just the description.
        if (stack.has(MCCoasters.LINKED_ANCHOR.get())) {
            BlockPos anchor = stack.get(MCCoasters.LINKED_ANCHOR.get());
            tooltip.add(Component.translatable("item.mccoasters.ride_tracker.linked",
                            anchor.getX(), anchor.getY(), anchor.getZ())
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        // Other blocks return PASS, so the click can carry on to use() and act like an air click.
        if (!(level.getBlockEntity(ctx.getClickedPos()) instanceof TrackAnchorBlockEntity)) {
            return InteractionResult.PASS;
        }
        // The client only sends the anchor position; the server side of this call changes nothing
        // on the stack.
        if (level.isClientSide) {
            PacketDistributor.sendToServer(new LinkRideTrackerPacket(ctx.getClickedPos()));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Off-hand uses pass, so only the main-hand tracker sends requests.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResultHolder.pass(stack);
        }
        // Null when the stack carries no linked anchor.
        BlockPos linked = stack.get(MCCoasters.LINKED_ANCHOR.get());
        if (linked == null) {
            // The message is shown only client-side, so it appears once even though both sides run
            // this code.
            if (level.isClientSide) {
                player.displayClientMessage(
                        Component.translatable("mccoasters.ride_tracker.not_linked"), true);
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
        if (level.isClientSide) {
            // Only the stored anchor position is sent; nothing here shows the stats.
            PacketDistributor.sendToServer(new RequestRideStatsPacket(linked));
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
