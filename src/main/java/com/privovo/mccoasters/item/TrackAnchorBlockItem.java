package com.privovo.mccoasters.item;

import com.privovo.mccoasters.ClientHooks;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;

/**
 * The track anchor's item (a coaster tool: holding it reveals anchors). A click first tries to
 * insert an anchor into the track under the cursor (client, through InsertAnchorPacket); otherwise
 * it places the anchor as a block.
 */
public class TrackAnchorBlockItem extends BlockItem {

    /**
     * The click the client turned into an insert. An insert needs the integrated server, so the
     * server of the same process reads it when it runs the same click, and places nothing.
     */
    private static volatile Click inserted;

    /** A click by player and clicked block; two clicks on the same block by one player are equal. */
    private record Click(UUID player, BlockPos clicked) {}

    public TrackAnchorBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Player player = ctx.getPlayer();
        if (player != null) {
            Click click = new Click(player.getUUID(), ctx.getClickedPos().immutable());
            if (ctx.getLevel().isClientSide) {
                // Cleared first, so a click that inserts nothing leaves nothing for the server to match.
                inserted = null;
                if (ClientHooks.tryInsertAnchorOnSpline(ctx, player)) {
                    inserted = click;
                    return InteractionResult.SUCCESS;
                }
            } else if (click.equals(inserted)) {
                // The server's run of an inserted click: the packet placed the anchor, so none here.
                inserted = null;
                return InteractionResult.CONSUME;
            }
        }
        return super.useOn(ctx);
    }
}
