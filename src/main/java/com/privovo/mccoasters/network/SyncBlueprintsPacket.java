/*
 * Sends a list of blueprints in one payload, each being a name, its anchors and index pairs
 * linking them. BLUEPRINT_CODEC wraps the hand-written writeBlueprint and readBlueprint, and
 * STREAM_CODEC repeats it behind a length-prefixed list. The reader must consume fields in exactly
 * the order the writer emits them, so both methods and the vector and quaternion helpers change
 * together.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.block.AnchorSegmentType;
import com.privovo.mccoasters.track.element.Blueprint;
import com.privovo.mccoasters.track.element.BlueprintAnchor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Packet carrying a snapshot of all blueprints.
 */
public record SyncBlueprintsPacket(List<Blueprint> blueprints) implements CustomPacketPayload {

    public static final Type<SyncBlueprintsPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "sync_blueprints"));

    /**
     * Joins the writer and reader into one codec that the list codec below applies to each
     * blueprint.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, Blueprint> BLUEPRINT_CODEC =
            StreamCodec.of(SyncBlueprintsPacket::writeBlueprint, SyncBlueprintsPacket::readBlueprint);

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncBlueprintsPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BLUEPRINT_CODEC.apply(ByteBufCodecs.list()), SyncBlueprintsPacket::blueprints,
                    SyncBlueprintsPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    // -----------------------------------------------------------------------
    // Blueprint binary codec
    // -----------------------------------------------------------------------

    private static void writeBlueprint(RegistryFriendlyByteBuf buf, Blueprint bp) {
        buf.writeUtf(bp.name());
        // The count comes first so the reader knows how many anchor records follow and can size
        // its list.
        buf.writeVarInt(bp.anchors().size());
        for (BlueprintAnchor a : bp.anchors()) {
            // Each anchor is nine floats (three position, four rotation, tangent scale, speed), a
            // VarInt ordinal and a boolean byte: with an ordinal under 128 that is 36 + 1 + 1 = 38
            // bytes.
            writeVec(buf, a.relPos());
            writeQuat(buf, a.relOrient());
            buf.writeFloat(a.tangentScale());
            // Sent as the enum ordinal, so both sides need the same AnchorSegmentType constant
            // order.
            buf.writeVarInt(a.segType().ordinal());
            buf.writeFloat(a.targetSpeed());
            buf.writeBoolean(a.reverse());
        }
        buf.writeVarInt(bp.links().size());
        // Only the first two elements of each link array are sent.
        for (int[] link : bp.links()) {
            buf.writeVarInt(link[0]);
            buf.writeVarInt(link[1]);
        }
    }

    private static Blueprint readBlueprint(RegistryFriendlyByteBuf buf) {
        String name = buf.readUtf();
        int n = buf.readVarInt();
        List<BlueprintAnchor> anchors = new ArrayList<>(n);
        AnchorSegmentType[] segs = AnchorSegmentType.values();
        for (int i = 0; i < n; i++) {
            // These reads mirror writeBlueprint field for field; any other order shifts every
            // later value.
            Vector3f relPos       = readVec(buf);
            Quaternionf relOrient = readQuat(buf);
            float ts              = buf.readFloat();
            int segIdx            = buf.readVarInt();
            float spd             = buf.readFloat();
            boolean rev           = buf.readBoolean();
            // Unknown ordinals fall back to NORMAL.
            AnchorSegmentType seg = segIdx >= 0 && segIdx < segs.length
                    ? segs[segIdx]
                    : AnchorSegmentType.NORMAL;
            anchors.add(new BlueprintAnchor(relPos, relOrient, ts, seg, spd, rev));
        }
        int m = buf.readVarInt();
        List<int[]> links = new ArrayList<>(m);
        for (int i = 0; i < m; i++) {
            // Array initialiser elements are evaluated left to right, so the first read becomes
            // link[0].
            links.add(new int[]{buf.readVarInt(), buf.readVarInt()});
        }
        return new Blueprint(name, anchors, links);
    }

    // -----------------------------------------------------------------------
    // Primitive helpers
    // -----------------------------------------------------------------------

    private static void writeVec(RegistryFriendlyByteBuf buf, Vector3f v) {
        buf.writeFloat(v.x);
        buf.writeFloat(v.y);
        buf.writeFloat(v.z);
    }

    private static Vector3f readVec(RegistryFriendlyByteBuf buf) {
        // Constructor arguments are evaluated left to right, so the floats land in x, y, z as
        // writeVec emitted them.
        return new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    private static void writeQuat(RegistryFriendlyByteBuf buf, Quaternionf q) {
        buf.writeFloat(q.x);
        buf.writeFloat(q.y);
        buf.writeFloat(q.z);
        buf.writeFloat(q.w);
    }

    private static Quaternionf readQuat(RegistryFriendlyByteBuf buf) {
        // Quaternionf takes x, y, z, w here, matching the order of writeQuat.
        return new Quaternionf(buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat());
    }
}
