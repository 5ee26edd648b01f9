// Stand-in for the host class net.minecraft.client.gui.GuiGraphics.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/** 2-D GUI drawing: it keeps its pose stack and vertex batches (fill adds a quad); drawString returns where the text ends. */
public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.immediate(new ByteBufferBuilder(256));

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    /** Ends the batched vertices (draws them). */
    public void flush() {
        bufferSource.endBatch();
    }

    /** A filled rectangle: one quad in the GUI batch. */
    public void fill(int x0, int y0, int x1, int y1, int color) {
        VertexConsumer c = bufferSource.getBuffer(RenderType.gui());
        Matrix4f m = pose.last().pose();
        c.addVertex(m, x0, y0, 0).setColor(color);
        c.addVertex(m, x0, y1, 0).setColor(color);
        c.addVertex(m, x1, y1, 0).setColor(color);
        c.addVertex(m, x1, y0, 0).setColor(color);
    }

    /**
     * Empty in this stub; Minecraft draws the rectangle's one-pixel border.
     */
    public void renderOutline(int x, int y, int width, int height, int color) {
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        // Draws nothing here and only returns the end x, as Minecraft returns after drawing.
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.text(), x, y, color, shadow);
    }

    /**
     * Empty in this stub, unlike Minecraft, which draws the text centred on x.
     */
    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
    }

    public void renderItem(ItemStack stack, int x, int y) {
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    public void renderTooltip(Font font, ItemStack stack, int x, int y) {
    }

    /**
     * Empty in this stub, so nothing is clipped, unlike Minecraft's scissor stack.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {
    }

    public void disableScissor() {
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int texWidth, int texHeight) {
    }
}
