/*
 * An item that carries a fixed DyeColor, which is set once in the constructor and read back
 * through color().
 */
package com.privovo.mccoasters.item;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;

/**
 * Track piece item carrying a dye color.
 */
public class TrackPieceItem extends Item {

    private final DyeColor color;

    public TrackPieceItem(DyeColor color, Properties properties) {
        super(properties);
        this.color = color;
    }

    public DyeColor color() {
        return color;
    }
}
