// Stand-in for the host class net.neoforged.neoforge.network.registration.PayloadRegistrar.
package net.neoforged.neoforge.network.registration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Registers payload types with their codec and the receiving side's handler, in one host-wide table per direction. */
public class PayloadRegistrar {
    private static final Map<ResourceLocation, Registration<?>> TO_SERVER = new LinkedHashMap<>();
    private static final Map<ResourceLocation, Registration<?>> TO_CLIENT = new LinkedHashMap<>();

    /** A registered payload type, its codec and the handler on the receiving side. */
    public record Registration<T extends CustomPacketPayload>(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {}

    /**
     * The version is ignored in this stub, unlike NeoForge, which keeps it for the payload version
     * check when a connection is set up.
     */
    public PayloadRegistrar(String version) {}

    /** Forgets all registrations (a new registration round begins). */
    public static void clear() {
        TO_SERVER.clear();
        TO_CLIENT.clear();
    }

    public static Map<ResourceLocation, Registration<?>> serverbound() { return Collections.unmodifiableMap(TO_SERVER); }

    public static Map<ResourceLocation, Registration<?>> clientbound() { return Collections.unmodifiableMap(TO_CLIENT); }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(TO_SERVER, new Registration<>(type, codec, handler));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(TO_CLIENT, new Registration<>(type, codec, handler));
    }

    private PayloadRegistrar add(Map<ResourceLocation, Registration<?>> table, Registration<?> r) {
        if (table.putIfAbsent(r.type().id(), r) != null) throw new IllegalStateException("Payload registered twice: " + r.type().id());
        return this;
    }
}
