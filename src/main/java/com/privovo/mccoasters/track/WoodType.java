/*
 * The wood materials. Each one has a lower-case serialized name, which is used for saving and to
 * build the path of its vanilla planks sprite. byName maps a name back to a material, with a
 * fallback.
 */
package com.privovo.mccoasters.track;

import java.util.Locale;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/**
 * A wood material, textured with the matching vanilla planks sprite.
 */
public enum WoodType {
    OAK,
    SPRUCE,
    BIRCH,
    JUNGLE,
    ACACIA,
    DARK_OAK,
    MANGROVE,
    CHERRY,
    BAMBOO,
    CRIMSON,
    WARPED;

    public static final WoodType DEFAULT = OAK;

    /**
     * Sends the constant's ordinal, so inserting or reordering constants changes the ids on the
     * wire.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WoodType> STREAM_CODEC =
            ByteBufCodecs.<WoodType>idMapper(i -> WoodType.values()[i], WoodType::ordinal).cast();

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * The vanilla plank texture for this wood — "minecraft:block/<wood>_planks".
     */
    public ResourceLocation plankSprite() {
        // For example, DARK_OAK gives minecraft:block/dark_oak_planks.
        return ResourceLocation.withDefaultNamespace("block/" + serializedName() + "_planks");
    }

    /**
     * Compares against the lower-case serialized name exactly, so null, unknown or upper-case
     * names return def.
     */
    public static WoodType byName(String name, WoodType def) {
        if (name != null) {
            for (WoodType w : values()) {
                if (w.serializedName().equals(name)) return w;
            }
        }
        return def;
    }
}
