package com.privovo.mccoasters.client;

import com.privovo.mccoasters.MCCoasters;

import net.minecraft.client.color.block.BlockColor;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.item.DyeColor;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

/**
 * Block and item tinting for the dyed steel and concrete products. Steel forms tint to
 * {@link DyeColorTints#metallicFor}, concrete footers to {@link DyeColorTints#concreteFor}.
 * Only tint index 0 is recoloured; other indices render untinted.
 */
public final class MCCoastersColors {

    private MCCoastersColors() {}

    public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
        for (DyeColor c : DyeColor.values()) {
            // Steel forms tint to the metallic colour for this dye.
            final int tint = packTint(DyeColorTints.metallicFor(c));
            // Each dye's handler captures its own tint. Other tint indices return white, which
            // leaves those faces untinted.
            BlockColor handler = (state, level, pos, tintIndex) ->
                    tintIndex == 0 ? tint : 0xFFFFFFFF;
            // Only faces with tintIndex 0 are recoloured.
            event.register(handler, MCCoasters.STEEL_BLOCKS.get(c).get());
            event.register(handler, MCCoasters.STEEL_PLATFORMS.get(c).get());
            event.register(handler, MCCoasters.STEEL_PLATFORM_STAIRS.get(c).get());
            event.register(handler, MCCoasters.STEEL_FENCES.get(c).get());
            event.register(handler, MCCoasters.ROPE_FENCES_STEEL.get(c).get());
            // Concrete tints to the concrete colour for this dye.
            final int concreteTint = packTint(DyeColorTints.concreteFor(c));
            // This is a separate handler because concrete uses its own colour table.
            BlockColor concreteHandler = (state, level, pos, tintIndex) ->
                    tintIndex == 0 ? concreteTint : 0xFFFFFFFF;
            event.register(concreteHandler, MCCoasters.CONCRETE_FOOTERS.get(c).get());
        }
    }

    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
        for (DyeColor c : DyeColor.values()) {
            final int tint = packTint(DyeColorTints.metallicFor(c));
            ItemColor handler = (stack, tintIndex) ->
                    tintIndex == 0 ? tint : 0xFFFFFFFF;
            event.register(handler, MCCoasters.STEEL_BLOCK_ITEMS.get(c).get());
            event.register(handler, MCCoasters.STEEL_PLATFORM_ITEMS.get(c).get());
            event.register(handler, MCCoasters.STEEL_PLATFORM_STAIR_ITEMS.get(c).get());
            event.register(handler, MCCoasters.STEEL_FENCE_ITEMS.get(c).get());
            event.register(handler, MCCoasters.ROPE_FENCE_STEEL_ITEMS.get(c).get());
            // Concrete: tint index 0 to the concrete colour.
            final int concreteTint = packTint(DyeColorTints.concreteFor(c));
            ItemColor concreteHandler = (stack, tintIndex) ->
                    tintIndex == 0 ? concreteTint : 0xFFFFFFFF;
            event.register(concreteHandler, MCCoasters.CONCRETE_FOOTER_ITEMS.get(c).get());
        }
    }

    /** Pack the RGB part of a float[4] RGBA into an opaque 0xFFRRGGBB int. */
    private static int packTint(float[] rgba) {
        // Channels are expected in 0..1, and the cast truncates, so 0.5 becomes 127 (0x7F). The
        // mask does not clamp: 1.1 gives 280, which wraps to 24. The input alpha is ignored, and
        // the result always has a 0xFF top byte.
        int r = ((int) (rgba[0] * 255f)) & 0xFF;
        int g = ((int) (rgba[1] * 255f)) & 0xFF;
        int b = ((int) (rgba[2] * 255f)) & 0xFF;
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}
