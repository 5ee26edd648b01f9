// Stand-in for the host class net.neoforged.neoforge.network.PacketDistributor.
package net.neoforged.neoforge.network;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Sends payloads between the single player's client and the server in this process: each payload is
 * written with its registered codec, read back, and handed to the other side's handler. What the client
 * sends waits, as on a real connection, until the server handles its incoming payloads
 * ({@link #handleServerbound}: between ticks, and before the server's part of a click); what the server sends
 * reaches the client at once.
 */
public final class PacketDistributor {
    private static final java.util.ArrayDeque<Runnable> TO_SERVER = new java.util.ArrayDeque<>();

    private PacketDistributor() {}

    /** The server handles the payloads the client has sent so far, in order. */
    public static void handleServerbound() {
        for (Runnable r; (r = TO_SERVER.poll()) != null; ) r.run();
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        Player client = Minecraft.getInstance().player;
        ServerPlayer sender = players.stream().filter(p -> client != null && p.getUUID().equals(client.getUUID()))
                .findFirst().orElse(players.size() == 1 ? players.get(0) : null);
        if (sender == null) return;
        deliver(true, sender, payload, more);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        if (isClientOf(player)) toClient(payload, more);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... more) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null && server.getPlayerList().getPlayers().stream().anyMatch(PacketDistributor::isClientOf)) {
            toClient(payload, more);
        }
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z,
                                         double radius, CustomPacketPayload payload, CustomPacketPayload... more) {
        for (ServerPlayer p : level.players()) {
            if (p != excluded && p.distanceToSqr(x, y, z) < radius * radius && isClientOf(p)) toClient(payload, more);
        }
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... more) {
        if (entity.level() instanceof ServerLevel level && level.playersTracking(entity).stream().anyMatch(PacketDistributor::isClientOf)) {
            toClient(payload, more);
        }
    }

    /** Whether this server player is the one whose client runs in this process. */
    private static boolean isClientOf(ServerPlayer player) {
        Player client = Minecraft.getInstance().player;
        return client != null && client.getUUID().equals(player.getUUID());
    }

    private static void toClient(CustomPacketPayload payload, CustomPacketPayload... more) {
        deliver(false, Minecraft.getInstance().player, payload, more);
    }

    private static void deliver(boolean toServer, Player receiver, CustomPacketPayload payload, CustomPacketPayload... more) {
        IPayloadContext ctx = new IPayloadContext() {
            @Override public Player player() { return receiver; }

            @Override public CompletableFuture<Void> enqueueWork(Runnable work) {
                work.run();
                return CompletableFuture.completedFuture(null);
            }
        };
        Map<ResourceLocation, PayloadRegistrar.Registration<?>> table =
                toServer ? PayloadRegistrar.serverbound() : PayloadRegistrar.clientbound();
        List<CustomPacketPayload> all = new java.util.ArrayList<>(List.of(payload));
        all.addAll(List.of(more));
        for (CustomPacketPayload p : all) {
            Runnable handle = deliverOne(table, ctx, p);
            if (toServer) TO_SERVER.add(handle);
            else handle.run();
        }
    }

    /** Writes and reads the payload now; gives the call of the receiving handler. */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> Runnable deliverOne(
            Map<ResourceLocation, PayloadRegistrar.Registration<?>> table, IPayloadContext ctx, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<T> r = (PayloadRegistrar.Registration<T>) table.get(payload.type().id());
        if (r == null) throw new IllegalStateException("No handler on the receiving side for payload " + payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(new RegistryAccess());
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = r.codec();
        codec.encode(buf, (T) payload);
        T copy = codec.decode(buf);
        if (buf.isReadable()) throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
        IPayloadHandler<T> handler = r.handler();
        return () -> handler.handle(copy, ctx);
    }
}
