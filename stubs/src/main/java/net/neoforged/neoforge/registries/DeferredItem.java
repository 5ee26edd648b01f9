// Stand-in for the host class net.neoforged.neoforge.registries.DeferredItem.
package net.neoforged.neoforge.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

/** A deferred item entry. */
public class DeferredItem<I extends Item> extends DeferredHolder<Item, I> {
    DeferredItem(ResourceKey<Item> key) { super(key); }
}
