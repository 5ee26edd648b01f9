/*
 * Opens the guidebook screen when the item is used; only the client side calls the hook.
 */
package com.privovo.mccoasters.item;

import com.privovo.mccoasters.ClientHooks;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The mod's guidebook: using it opens the guidebook screen on the client.
 */
public class GuidebookItem extends Item {

    public GuidebookItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide) ClientHooks.openGuidebook();
        // sidedSuccess gives SUCCESS on the client, which swings the arm, and CONSUME on the
        // server; both return the held stack unchanged.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }
}
