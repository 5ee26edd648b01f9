/*
 * Registers the coaster car and wrecked car entity types in one deferred register, each built
 * lazily by a supplier with the misc category, its own hitbox size, a tracking range of 8 chunks
 * and updates every tick. The holders resolve only after ENTITIES is registered on the mod event
 * bus, so they cannot be read before then.
 */
package com.privovo.mccoasters.entity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MCCoastersEntities {

    /**
     * The literal namespace sets the registry ids, so the car is registered as
     * mccoasters:coaster_car.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "mccoasters");

    /**
     * The coaster car. MobCategory.MISC; tracked within 8 chunks and
     * updated every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CoasterCarEntity>> COASTER_CAR =
            ENTITIES.register("coaster_car", () -> EntityType.Builder
                    .of(CoasterCarEntity::new, MobCategory.MISC)
                    // 2.0 wide × 1.4 tall.
                    .sized(2.0F, 1.4F)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .build("coaster_car")
    );

    /**
     * A wrecked car.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WreckedCarEntity>> WRECKED_CAR =
            ENTITIES.register("wrecked_car", () -> EntityType.Builder
                    .of(WreckedCarEntity::new, MobCategory.MISC)
                    .sized(1.4F, 1.0F)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .build("wrecked_car")
    );

    /**
     * Holds only static registrations, so it is never instantiated.
     */
    private MCCoastersEntities() {}
}
