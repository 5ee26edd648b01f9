/*
 * Draws each wooden support block entity by looking up the plank sprite named after the block's
 * wood type and handing it, with the current pose, a cutout buffer, the entity's mask and the
 * packed light, to WoodenSupportMesh.emit, which builds the geometry. The sprite lookup is
 * repeated on every render call.
 */
package com.privovo.mccoasters.client;

import com.privovo.mccoasters.block.WoodenSupportBlock;
import com.privovo.mccoasters.block.WoodenSupportBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Renders the wooden-support block's column as a procedural mesh (no OBJ model), textured with
 * the matching vanilla plank atlas sprite and carved by the block entity's mask.
 */
public class WoodenSupportBlockEntityRenderer implements BlockEntityRenderer<WoodenSupportBlockEntity> {

    public WoodenSupportBlockEntityRenderer(BlockEntityRendererProvider.Context ctx) {}

    /**
     * At least 64 blocks, or the effective render distance in chunks times 16 when that is larger,
     * e.g. 12 chunks gives 192.
     */
    @Override public int getViewDistance() { return Math.max(64, Minecraft.getInstance().options.getEffectiveRenderDistance() * 16); }

    @Override
    public void render(WoodenSupportBlockEntity be, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int packedLight, int packedOverlay) {
        BlockState state = be.getBlockState();
        // If the state's block is not a WoodenSupportBlock nothing is drawn; the pattern binding
        // supplies wood() for the sprite name.
        if (!(state.getBlock() instanceof WoodenSupportBlock support)) return;
        // E.g. wood "oak" resolves to the minecraft namespace sprite block/oak_planks in the block
        // atlas.
        TextureAtlasSprite sprite = Minecraft.getInstance().getModelManager()
                .getAtlas(InventoryMenu.BLOCK_ATLAS)
                .getSprite(ResourceLocation.withDefaultNamespace("block/" + support.wood() + "_planks"));
        VertexConsumer cons = buffers.getBuffer(RenderType.cutout());
        WoodenSupportMesh.emit(pose.last(), cons, sprite, be.mask(), packedLight);
    }
}
