package com.privovo.mccoasters.item;

import com.privovo.mccoasters.track.WoodType;

import net.minecraft.world.item.Item;

/**
 * A wooden beam item that carries a {@link WoodType}.
 */
public class WoodenBeamItem extends Item {
    private final WoodType wood;

    public WoodenBeamItem(WoodType wood, Properties properties) {
        super(properties);
        // Set once here; the wood never changes for this item.
        this.wood = wood;
    }

    /** The wood of this beam. */
    public WoodType wood() {
        return wood;
    }
}
