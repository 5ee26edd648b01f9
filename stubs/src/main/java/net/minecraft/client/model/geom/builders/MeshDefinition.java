// Stand-in for the host class net.minecraft.client.model.geom.builders.MeshDefinition.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.PartPose;

/** A model's part tree. */
public final class MeshDefinition {
    private final PartDefinition root = new PartDefinition(CubeListBuilder.create(), PartPose.ZERO);

    public PartDefinition getRoot() {
        return root;
    }
}
