package com.privovo.mccoasters.mixin;

import com.privovo.mccoasters.client.PhotoCapture;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes {@code Minecraft.useShaderTransparency()} return {@code false}
 * while {@link PhotoCapture#isCapturing()} is true, so a photo capture
 * never takes the shader-transparency render path.
 */
@Mixin(Minecraft.class)
public class MinecraftShaderTransparencyMixin {

    /**
     * Cancelling at HEAD returns before vanilla runs; when not capturing, vanilla logic runs
     * unchanged.
     */
    @Inject(
        method = "useShaderTransparency",
        at = @At("HEAD"),
        cancellable = true)
    private static void mccoasters$forceFancyDuringPhoto(
        CallbackInfoReturnable<Boolean> cir)
    {
        if (PhotoCapture.isCapturing()) {
            // The target method is static, so the handler is static as well.
            cir.setReturnValue(false);
        }
    }
}
