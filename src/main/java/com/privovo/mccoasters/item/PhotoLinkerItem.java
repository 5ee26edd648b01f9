/*
 * Links a camera block to a photo screen in two clicks. useOn accepts only camera and screen block
 * entities and hands the click to handleClient on the client. handleClient keeps the pending
 * camera in the static ClientPhotoLinkerState, so the selection lasts between clicks. The server
 * only hears of a link, as one packet per screen click.
 */
package com.privovo.mccoasters.item;

import com.privovo.mccoasters.block.CameraBlockEntity;
import com.privovo.mccoasters.block.PhotoScreenBlockEntity;
import com.privovo.mccoasters.client.ClientPhotoLinkerState;
import com.privovo.mccoasters.network.LinkPhotoScreenPacket;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Two-click tool for associating a {@link CameraBlockEntity} with a
 * {@link PhotoScreenBlockEntity}. Clicking a camera selects it (clicking the
 * selected camera again deselects it); a following click on a photo screen
 * binds that screen to the selected camera.
 */
public class PhotoLinkerItem extends Item {

    public PhotoLinkerItem(Properties properties) {
        // Forces a stack size of one, whatever the passed properties say.
        super(properties.stacksTo(1));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.mccoasters.photo_linker.desc").withStyle(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        boolean isCamera = level.getBlockEntity(pos) instanceof CameraBlockEntity;
        boolean isScreen = level.getBlockEntity(pos) instanceof PhotoScreenBlockEntity;
        // PASS lets any other interaction of the clicked block or item proceed for blocks that are
        // neither camera nor screen.
        if (!isCamera && !isScreen) return InteractionResult.PASS;
        // Selection state is client-only, so the server side just returns the sided result and
        // waits for the link packet.
        if (level.isClientSide && FMLEnvironment.dist == Dist.CLIENT) {
            handleClient(ctx.getPlayer(), pos, isCamera);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    private static void handleClient(Player player, BlockPos clicked, boolean isCamera) {
        // A use context can carry no player; in that case nothing is selected or sent.
        if (player == null) return;
        Optional<BlockPos> selected = ClientPhotoLinkerState.getSelectedCamera();

        if (isCamera) {
            // Clicking the selected camera again toggles it off. Clicking a different camera
            // replaces the selection without needing a deselect first.
            if (selected.isPresent() && selected.get().equals(clicked)) {
                ClientPhotoLinkerState.clear();
                actionBar(player, "mccoasters.photo_linker.deselected");
            } else {
                ClientPhotoLinkerState.select(clicked);
                actionBar(player, "mccoasters.photo_linker.selected");
            }
            return;
        }

        // Screen click — try to bind.
        if (selected.isEmpty()) {
            // A screen click with no camera selected sends nothing.
            actionBar(player, "mccoasters.photo_linker.no_camera");
            return;
        }
        // The screen position comes first and the camera second. The selection is not cleared, so
        // one camera can be linked to several screens in a row.
        PacketDistributor.sendToServer(new LinkPhotoScreenPacket(clicked, selected.get()));
        // Shown as soon as the packet is sent, before the server has handled it.
        actionBar(player, "mccoasters.photo_linker.linked");
    }

    /**
     * Overlay set to true puts the message in the action bar.
     */
    private static void actionBar(Player player, String translationKey) {
        player.displayClientMessage(Component.translatable(translationKey), true);
    }
}
