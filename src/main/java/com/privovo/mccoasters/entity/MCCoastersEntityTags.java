/*
 * Declares the entity-type tag key for types exempt from cart collision; which types it holds
 * comes from tag data under the mod's namespace.
 */
package com.privovo.mccoasters.entity;

import com.privovo.mccoasters.MCCoasters;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

/** Entity-type tags. */
public final class MCCoastersEntityTags {

    private MCCoastersEntityTags() {}

    /**
     * Entity types exempt from cart collision.
     */
    public static final TagKey<EntityType<?>> CART_COLLISION_EXEMPT =
            TagKey.create(Registries.ENTITY_TYPE, MCCoasters.id("cart_collision_exempt"));
}
