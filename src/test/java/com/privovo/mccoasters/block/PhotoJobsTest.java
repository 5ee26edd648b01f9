package com.privovo.mccoasters.block;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.privovo.mccoasters.Game;
import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.client.ClientPhotoStore;
import com.privovo.mccoasters.client.PhotoCapture;
import com.privovo.mccoasters.client.PhotoScreenBlockEntityRenderer;
import com.privovo.mccoasters.client.screen.CameraConfigScreen;
import com.privovo.mccoasters.network.UploadPhotoPacket;
import com.privovo.mccoasters.track.PhotoStore;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** On-ride photos (camera and its screen, redstone capture, photo screen, photo linker). */
class PhotoJobsTest {

    static void click(AbstractWidget w, double fx) {
        Minecraft.getInstance().screen.mouseClicked(w.getX() + fx * w.getWidth(), w.getY() + w.getHeight() / 2.0, 0);
    }

    static AbstractWidget widget(int i) { return (AbstractWidget) Minecraft.getInstance().screen.children().get(i); }

    /** Stone at x with the block of the item placed on it by the player (who stands south of it). */
    static BlockPos place(int x, ItemStack item) {
        BlockPos ground = new BlockPos(x, 64, 0);
        Game.level().setBlock(ground, Blocks.STONE.defaultBlockState(), 3);
        Game.hold(item);
        Game.useOn(ground, Direction.UP);
        return ground.above();
    }

    @Test
    void cameraScreenRedstoneCaptureLinkerAndPhotoScreen() throws Exception {
        Game.host();
        Game.gameMode(GameType.SURVIVAL);
        Game.stand(new Vec3(101.5, 65, 4.5), new Vec3(101.5, 65, 0.5));
        BlockPos cam = place(100, new ItemStack(MCCoasters.CAMERA_ITEM.get()));
        BlockPos screen = place(102, new ItemStack(MCCoasters.PHOTO_SCREEN_ITEM.get()));
        assertEquals(Direction.SOUTH, Game.level().getBlockState(cam).getValue(CameraBlock.FACING)); // toward the player

        // Right-click opens its screen; the pitch slider pushed to the top, then Done.
        Game.hold(ItemStack.EMPTY);
        Game.useOn(cam, Direction.SOUTH);
        assertInstanceOf(CameraConfigScreen.class, Minecraft.getInstance().screen);
        click(widget(0), 0.99);
        GuiEventListener done = Minecraft.getInstance().screen.children().stream()
                .filter(w -> ((AbstractWidget) w).getMessage().equals(CommonComponents.GUI_DONE)).findFirst().orElseThrow();
        click((AbstractWidget) done, 0.5);
        assertNull(Minecraft.getInstance().screen);
        Game.tick(1);
        assertEquals(90f, ((CameraBlockEntity) Minecraft.getInstance().level.getBlockEntity(cam)).getPitch());

        // A rising redstone edge asks the player's client for the shot: its first frame starts the warm-up.
        Game.level().setBlock(cam.relative(Direction.WEST), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        Game.host().client().renderFrame(0f);
        assertFalse(Minecraft.getInstance().smartCull);
        PhotoCapture.reset(); // the off-screen render needs the accessor mixins, which the stand-in does not apply
        // The client uploads the shot it took; every client gets it.
        byte[] png = new NativeImage(16, 16, true).asByteArray();
        Game.send(new UploadPhotoPacket(cam, png));
        assertArrayEquals(png, PhotoStore.get(Game.level()).get(cam));
        assertTrue(ClientPhotoStore.has(cam));

        // The linker binds the screen to the camera; the screen draws its photo (two quads).
        Game.hold(new ItemStack(MCCoasters.PHOTO_LINKER_ITEM.get()));
        Game.useOn(cam, Direction.UP);
        Game.useOn(screen, Direction.UP);
        Game.tick(1);
        PhotoScreenBlockEntity copy = (PhotoScreenBlockEntity) Minecraft.getInstance().level.getBlockEntity(screen);
        assertEquals(cam, copy.getLinkedCamera());
        BufferBuilder quads = new BufferBuilder(new ByteBufferBuilder(256), VertexFormat.Mode.QUADS, DefaultVertexFormat.NEW_ENTITY);
        new PhotoScreenBlockEntityRenderer(null).render(copy, 0f, new PoseStack(), type -> {
            assertEquals(RenderType.entityCutout(ClientPhotoStore.getTextureLocation(cam)), type);
            return quads;
        }, 0, 0);
        assertEquals(8, quads.build().drawState().vertexCount());

        // A removed camera forgets its photo.
        Game.level().setBlock(cam, Blocks.AIR.defaultBlockState(), 3);
        assertNull(PhotoStore.get(Game.level()).get(cam));
        assertFalse(ClientPhotoStore.has(cam));
    }

    @Test
    void linkerWithoutCameraShotWithNobodyInRangeAndUploadNotAskedFor() {
        Game.host();
        Game.gameMode(GameType.CREATIVE);
        Game.stand(new Vec3(201.5, 65, 4.5), new Vec3(201.5, 65, 0.5));
        BlockPos cam = place(200, new ItemStack(MCCoasters.CAMERA_ITEM.get()));
        BlockPos screen = place(202, new ItemStack(MCCoasters.PHOTO_SCREEN_ITEM.get()));
        Game.hold(new ItemStack(MCCoasters.PHOTO_LINKER_ITEM.get()));
        Game.useOn(cam, Direction.UP);
        Game.useOn(cam, Direction.UP); // the same camera again: deselected
        Game.useOn(screen, Direction.UP);
        var said = Game.local().receivedMessages();
        assertEquals("mccoasters.photo_linker.no_camera", said.get(said.size() - 1).getString());
        assertNull(((PhotoScreenBlockEntity) Game.level().getBlockEntity(screen)).getLinkedCamera());
        Game.stand(new Vec3(201.5, 65, 400), new Vec3(201.5, 65, 0.5));
        Game.level().setBlock(cam.relative(Direction.WEST), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        Game.host().client().renderFrame(0f);
        assertTrue(Minecraft.getInstance().smartCull); // no shot requested
        // An upload the server did not ask for is not kept.
        Game.send(new UploadPhotoPacket(cam, new byte[] {1, 2, 3}));
        assertNull(PhotoStore.get(Game.level()).get(cam));
    }
}
