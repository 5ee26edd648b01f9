// Stand-in for the host class com.mojang.blaze3d.platform.NativeImage.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** An RGBA image held in a real pixel array (ABGR ints, as the host keeps them), read from and written to PNG. */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        // Pixels always start zeroed here; the real NativeImage leaves memory unset when clear is
        // false.
        this.pixels = new int[width * height];
    }

    public static NativeImage read(byte[] png) throws IOException {
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(png));
        if (src == null) throw new IOException("Not a PNG image");
        NativeImage img = new NativeImage(src.getWidth(), src.getHeight(), false);
        for (int y = 0; y < img.height; y++) {
            for (int x = 0; x < img.width; x++) {
                int argb = src.getRGB(x, y);
                img.pixels[y * img.width + x] = argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >> 16 & 0xFF;
            }
        }
        return img;
    }

    public byte[] asByteArray() throws IOException {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int abgr = pixels[y * width + x];
                out.setRGB(x, y, abgr & 0xFF00FF00 | (abgr & 0xFF) << 16 | abgr >> 16 & 0xFF);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "png", bytes);
        return bytes.toByteArray();
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        pixels[y * width + x] = abgr;
    }

    /**
     * Nothing to release here; the real close frees the native pixel memory.
     */
    @Override
    public void close() {
    }
}
