// Stand-in for the host class net.neoforged.neoforge.registries.DeferredBlock.
package net.neoforged.neoforge.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;

/** A deferred block entry. */
public class DeferredBlock<B extends Block> extends DeferredHolder<Block, B> {
    DeferredBlock(ResourceKey<Block> key) { super(key); }
}
