package com.privovo.mccoasters.item;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;

/**
 * Support beam piece item that carries a dye colour.
 */
public class SupportBeamPieceItem extends Item {

    /**
     * Fixed per item instance, not per stack, so all stacks of one item share this colour.
     */
    private final DyeColor color;

    public SupportBeamPieceItem(DyeColor color, Properties properties) {
        super(properties);
        this.color = color;
    }

    public DyeColor color() {
        return color;
    }
}
