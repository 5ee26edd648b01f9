// Stand-in for the host class net.minecraft.client.model.geom.ModelLayerLocation.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/** Names one model layer. */
public record ModelLayerLocation(ResourceLocation model, String layer) {
}
