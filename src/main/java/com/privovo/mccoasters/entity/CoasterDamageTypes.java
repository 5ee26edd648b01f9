package com.privovo.mccoasters.entity;

import com.privovo.mccoasters.MCCoasters;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Damage types for coaster cars.
 */
public final class CoasterDamageTypes {

    private CoasterDamageTypes() {}

    /** Resource key for the vehicle-collision damage type. */
    public static final ResourceKey<DamageType> VEHICLE_COLLISION =
            ResourceKey.create(Registries.DAMAGE_TYPE, MCCoasters.id("vehicle_collision"));

    /** Build a vehicle-collision {@link DamageSource} with {@code cart} as the
     *  direct entity and {@code attributedTo} as the causing entity (the cart
     *  itself when null). {@code level} is needed to look up the registry
     *  holder. */
    public static DamageSource vehicleCollision(Level level, @Nullable Entity cart,
                                                @Nullable Entity attributedTo) {
        // Both lookups throw when the damage type is missing from this level's registries, so the
        // vehicle_collision entry must be registered.
        Holder.Reference<DamageType> holder = level.registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(VEHICLE_COLLISION);
        // The cart is the direct entity; the causing entity falls back to the cart, and either may
        // end up null.
        return new DamageSource(holder, cart, attributedTo != null ? attributedTo : cart);
    }

    /** Convenience: source attributed to the cart itself. */
    public static DamageSource vehicleCollision(Level level, @Nullable Entity cart) {
        // Same as passing a null attributedTo.
        return vehicleCollision(level, cart, null);
    }
}
