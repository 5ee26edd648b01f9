// Stand-in for the host class net.neoforged.neoforge.client.event.RegisterColorHandlersEvent.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.color.block.BlockColor;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Tint registration (mod bus). */
public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    /** Registers block tints. */
    public static class Block extends RegisterColorHandlersEvent {
        private final BlockColors colors;

        public Block(BlockColors colors) {
            this.colors = colors;
        }

        public void register(BlockColor color, net.minecraft.world.level.block.Block... blocks) {
            colors.register(color, blocks);
        }
    }

    /** Registers item tints. */
    public static class Item extends RegisterColorHandlersEvent {
        private final ItemColors colors;

        public Item(ItemColors colors) {
            this.colors = colors;
        }

        public void register(ItemColor color, ItemLike... items) {
            colors.register(color, items);
        }
    }
}
