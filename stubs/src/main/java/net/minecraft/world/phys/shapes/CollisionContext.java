// Stand-in for the host class net.minecraft.world.phys.shapes.CollisionContext.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

/** Who asks for a shape: nobody (empty) or an entity. */
public interface CollisionContext {
    static CollisionContext empty() { return Empty.INSTANCE; }

    static CollisionContext of(Entity entity) { return new EntityCollisionContext(entity); }

    enum Empty implements CollisionContext { INSTANCE }
}
