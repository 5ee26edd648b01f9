/*
 * Checks MaterialLedger against a server player. pay takes a bill from the off-hand first and then
 * the inventory, and refuses a bill it cannot cover in full without taking anything. refund gives
 * items back, and a player with instabuild pays nothing.
 */
package com.privovo.mccoasters.survival;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class MaterialLedgerTest {

    @Test
    void paysFromOffhandThenInventoryRefundsAsStacksAndRefusesAShortfallWhole() {
        MinecraftServer server = new MinecraftServer();
        ServerPlayer player = new ServerPlayer(server, server.overworld(), UUID.randomUUID(), "builder");
        player.getInventory().offhand.set(0, new ItemStack(Items.COAL, 3));
        player.getInventory().items.set(5, new ItemStack(Items.COAL, 10));
        player.getInventory().items.set(6, new ItemStack(Items.FLINT, 2));

        Bill<net.minecraft.world.item.Item> bill = new Bill<>();
        bill.add(Items.COAL, 5);
        bill.add(Items.FLINT, 1);
        // 5 coal takes all 3 from the off-hand and 2 from slot 5, leaving 8, and 1 flint leaves 1.
        assertTrue(MaterialLedger.pay(player, bill));
        assertTrue(player.getInventory().offhand.get(0).isEmpty(), "the off-hand is drawn first");
        assertEquals(8, MaterialLedger.countOf(player, Items.COAL));
        assertEquals(1, MaterialLedger.countOf(player, Items.FLINT));

        Bill<net.minecraft.world.item.Item> tooMuch = new Bill<>();
        tooMuch.add(Items.COAL, 2);
        tooMuch.add(Items.FLINT, 2);
        // The coal could be paid, but the flint is 1 short, so the whole bill is refused.
        assertFalse(MaterialLedger.pay(player, tooMuch));
        assertEquals(8, MaterialLedger.countOf(player, Items.COAL), "nothing is taken on a shortfall");

        // 100 coal is more than one stack of 64, yet countOf sees all 108.
        MaterialLedger.refund(player, Items.COAL, 100);
        assertEquals(108, MaterialLedger.countOf(player, Items.COAL));
        assertFalse(MaterialLedger.isFree(player));
        // Setting instabuild makes isFree true.
        player.getAbilities().instabuild = true;
        assertTrue(MaterialLedger.isFree(player));
    }
}
