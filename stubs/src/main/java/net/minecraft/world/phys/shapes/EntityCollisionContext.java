// Stand-in for the host class net.minecraft.world.phys.shapes.EntityCollisionContext.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;
import org.jetbrains.annotations.Nullable;

/** A shape asked for by an entity (for its collision or its ray). */
public class EntityCollisionContext implements CollisionContext {
    @Nullable
    private final Entity entity;

    protected EntityCollisionContext(@Nullable Entity entity) { this.entity = entity; }

    @Nullable
    public Entity getEntity() { return entity; }
}
