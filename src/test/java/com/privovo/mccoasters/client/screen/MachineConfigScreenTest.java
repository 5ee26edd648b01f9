package com.privovo.mccoasters.client.screen;

import static org.junit.jupiter.api.Assertions.*;

import com.privovo.mccoasters.network.SetDropTrackConfigPacket;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.LaunchDir;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MachineConfigScreenTest {
    private final List<SetDropTrackConfigPacket> sent = new ArrayList<>();
    private MinecraftServer server;

    @BeforeEach
    void startServerThatRecordsTheSettingsPacket() {
        server = new MinecraftServer();
        server.startServer();
        server.getPlayerList().placeNewPlayer(new ServerPlayer(server, server.overworld(), UUID.randomUUID(), "p"));
        new RegisterPayloadHandlersEvent().registrar("1").playToServer(SetDropTrackConfigPacket.TYPE,
                SetDropTrackConfigPacket.STREAM_CODEC, (p, ctx) -> sent.add(p));
    }

    @AfterEach
    void stopServer() {
        server.stopServer();
    }

    /** Left-clicks, near its right edge, the first widget whose text starts with {@code text}. */
    private static void click(Screen screen, String text) {
        AbstractWidget w = screen.children().stream().filter(AbstractWidget.class::isInstance)
                .map(AbstractWidget.class::cast).filter(x -> x.getMessage().getString().startsWith(text))
                .findFirst().orElseThrow();
        screen.mouseClicked(w.getX() + w.getWidth() - 1, w.getY() + w.getHeight() / 2.0, 0);
    }

    @Test
    void doneSendsTheEditedSettingsOnlyWhenSomethingChanged() {
        BlockPos pos = new BlockPos(1, 64, 2);
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(new DropTrackConfigScreen(pos, 8, 5, 2f, 0.35f, 12f, LaunchDir.TOWARD_B, true, 0.5f,
                CoasterType.NARROW_BOX));
        click(mc.screen, "gui.done");
        assertNull(mc.screen);
        assertTrue(sent.isEmpty());

        mc.setScreen(new DropTrackConfigScreen(pos, 8, 5, 2f, 0.35f, 12f, LaunchDir.TOWARD_B, true, 0.5f,
                CoasterType.NARROW_BOX));
        click(mc.screen, "mccoasters.drop_track_config.launch_dir_label");
        click(mc.screen, "mccoasters.drop_track_config.length_label");
        click(mc.screen, "gui.done");
        assertEquals(List.of(new SetDropTrackConfigPacket(pos, 8, 12, 2f, 0.35f, 12f, LaunchDir.TOWARD_A, true, 0.5f,
                CoasterType.NARROW_BOX)), sent);
    }
}
