// Stand-in for the host class net.minecraft.client.renderer.ItemBlockRenderTypes.
package net.minecraft.client.renderer;

import net.minecraft.world.level.block.Block;

/** The render layer each block is drawn in (chunk meshes are not built in the stand-in). */
public final class ItemBlockRenderTypes {
    private ItemBlockRenderTypes() {
    }

    public static void setRenderLayer(Block block, RenderType type) {
    }
}
