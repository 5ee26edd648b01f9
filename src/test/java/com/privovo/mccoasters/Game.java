package com.privovo.mccoasters;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * The started game (one per test run, from the stand-in's start) and the player's hands on it: what a right
 * click, a key or a typed command does, client side first and then the server, as the real client does.
 */
public final class Game {

    private Game() {}

    public static Main.Host host() {
        try {
            return Main.start(Files.createTempDirectory("mccoasters-game"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static ServerPlayer player() { return host().player(); }

    public static ServerLevel level() { return host().level(); }

    public static LocalPlayer local() { return Minecraft.getInstance().player; }

    public static void tick(int n) {
        for (int i = 0; i < n; i++) host().tick();
    }

    /** Puts the stack in the main hand, on both sides. */
    public static void hold(ItemStack stack) {
        player().setItemInHand(InteractionHand.MAIN_HAND, stack);
        local().setItemInHand(InteractionHand.MAIN_HAND, stack.copy());
    }

    public static void gameMode(GameType mode) { player().setGameMode(mode); }

    public static void sneak(boolean down) {
        player().setShiftKeyDown(down);
        local().setShiftKeyDown(down);
    }

    /** Stands the player (both sides) with its eyes looking at {@code target} from {@code feet}. */
    public static void stand(Vec3 feet, Vec3 target) {
        for (Player p : List.<Player>of(player(), local())) {
            p.moveTo(feet.x, feet.y, feet.z, 0f, 0f);
            Vec3 d = target.subtract(p.getEyePosition());
            float yRot = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
            float xRot = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
            p.moveTo(feet.x, feet.y, feet.z, yRot, xRot);
        }
    }

    /** A right click on the face of a block: the block's use, else the held item's useOn; client, then server. */
    public static InteractionResult useOn(BlockPos pos, Direction face) {
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(face.getNormal()).scale(0.5)),
                face, pos, false);
        LocalPlayer lp = local();
        Level cl = lp.level();
        boolean bypass = lp.isSecondaryUseActive() && !lp.getMainHandItem().isEmpty();
        if (bypass || !cl.getBlockState(pos).useWithoutItem(cl, lp, hit).consumesAction()) {
            if (!lp.getMainHandItem().isEmpty()) lp.getMainHandItem().getItem().useOn(new UseOnContext(lp, InteractionHand.MAIN_HAND, hit));
        }
        PacketDistributor.handleServerbound();   // what the client sent arrives before the click itself
        ServerPlayer sp = player();
        return sp.gameMode.useItemOn(sp, sp.level(), sp.getMainHandItem(), InteractionHand.MAIN_HAND, hit);
    }

    /** A right click in the air with the held item: client, then server. */
    public static InteractionResult use() {
        LocalPlayer lp = local();
        if (!lp.getMainHandItem().isEmpty()) lp.getMainHandItem().getItem().use(lp.level(), lp, InteractionHand.MAIN_HAND);
        PacketDistributor.handleServerbound();
        ServerPlayer sp = player();
        return sp.gameMode.useItem(sp, sp.level(), sp.getMainHandItem(), InteractionHand.MAIN_HAND);
    }

    /** A right click on an entity: its client copy, then the server's. */
    public static InteractionResult interact(Entity entity) {
        Entity copy = Minecraft.getInstance().level.getEntity(entity.getId());
        if (copy != null) local().interactOn(copy, InteractionHand.MAIN_HAND);
        PacketDistributor.handleServerbound();
        return player().interactOn(entity, InteractionHand.MAIN_HAND);
    }

    /** Sends a payload as the client does; the server handles it as it arrives. */
    public static void send(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
        PacketDistributor.handleServerbound();
    }

    /** A key press and release, as the window reports them. */
    public static void key(int glfwKey) {
        Minecraft mc = Minecraft.getInstance();
        mc.keyboardHandler.keyPress(0L, glfwKey, 0, GLFW.GLFW_PRESS, 0);
        mc.keyboardHandler.keyPress(0L, glfwKey, 0, GLFW.GLFW_RELEASE, 0);
    }

    /** Runs a chat command as the player; gives the replies as text. */
    public static List<String> command(String line) {
        return host().command(line).stream().map(Component::getString).toList();
    }

    /** The text of every message the player has been shown from index {@code from} on. */
    public static List<String> messagesSince(int from) {
        List<Component> all = player().receivedMessages();
        return all.subList(Math.min(from, all.size()), all.size()).stream().map(Component::getString).toList();
    }

    public static int messageCount() { return player().receivedMessages().size(); }
}
