// Stand-in for the host class net.minecraft.client.Screenshot.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

/** Reads a render target's pixels back; nothing is drawn in the stand-in, so they are its clear colour. */
public final class Screenshot {
    private Screenshot() {
    }

    public static NativeImage takeScreenshot(RenderTarget target) {
        NativeImage img = new NativeImage(target.width, target.height, false);
        int color = target.clearColorAbgr();
        for (int y = 0; y < target.height; y++) {
            for (int x = 0; x < target.width; x++) img.setPixelRGBA(x, y, color);
        }
        return img;
    }
}
