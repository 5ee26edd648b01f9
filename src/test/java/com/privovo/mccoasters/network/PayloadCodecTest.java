/*
 * Finds the payload records in the network package by listing the class files next to
 * AddConnectionPacket, builds a sample of each with Samples and round-trips it through its
 * STREAM_CODEC. A failed equality or bytes left unread are collected and reported together, so one
 * run shows every failing codec. Each payload's TYPE field must also match the type its sample
 * reports.
 */
package com.privovo.mccoasters.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privovo.mccoasters.Samples;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.junit.jupiter.api.Test;

class PayloadCodecTest {

    /** Every payload record of the mod, written with its STREAM_CODEC and read back, equals the sample it was built from. */
    @Test
    @SuppressWarnings("unchecked")
    void everyPayloadSurvivesItsStreamCodec() throws Exception {
        // Turning the class resource into a directory works only when classes are loaded from the
        // file system, not from a jar.
        File dir = new File(AddConnectionPacket.class.getResource("AddConnectionPacket.class").toURI()).getParentFile();
        List<String> failures = new ArrayList<>();
        int checked = 0;
        for (String f : dir.list()) {
            if (!f.endsWith("Packet.class")) continue;
            Class<?> c = Class.forName("com.privovo.mccoasters.network." + f.replace(".class", ""));
            if (!c.isRecord() || !CustomPacketPayload.class.isAssignableFrom(c)) continue;
            CustomPacketPayload p = (CustomPacketPayload) Samples.of(c);
            var codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) c.getField("STREAM_CODEC").get(null);
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(new RegistryAccess());
            codec.encode(buf, p);
            Object back = codec.decode(buf);
            // Leftover readable bytes mean decode read less than encode wrote.
            if (!Samples.deepEquals(p, back) || buf.isReadable()) failures.add(c.getSimpleName() + ": " + p + " -> " + back);
            assertEquals(c.getField("TYPE").get(null), p.type());
            checked++;
        }
        // Requiring more than 100 checked classes guards against a listing that finds few or none.
        assertTrue(checked > 100, "payload classes found: " + checked);
        assertFalse(failures.size() > 0, String.join("\n", failures));
    }
}
