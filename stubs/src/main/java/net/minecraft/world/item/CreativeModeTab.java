// Stand-in for the host class net.minecraft.world.item.CreativeModeTab.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ItemLike;

/** A creative inventory tab; the stand-in has no creative screen, so only its item list is read. */
public class CreativeModeTab {
    private final DisplayItemsGenerator displayItemsGenerator;

    private CreativeModeTab(DisplayItemsGenerator displayItemsGenerator) { this.displayItemsGenerator = displayItemsGenerator; }

    public static Builder builder() { return new Builder(); }

    /** Runs the generator and returns the stacks it lists, in order. */
    public List<ItemStack> getDisplayItems() {
        List<ItemStack> out = new ArrayList<>();
        displayItemsGenerator.accept(new ItemDisplayParameters(), out::add);
        return out;
    }

    /** What the generator is given (nothing the stand-in varies). */
    public record ItemDisplayParameters() {}

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack);

        default void accept(ItemLike item) { accept(new ItemStack(item)); }
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters params, Output output);
    }

    /** Title, icon and tab order only show on the creative screen. */
    public static class Builder {
        private DisplayItemsGenerator displayItemsGenerator = (p, o) -> {};

        public Builder title(Component title) { return this; }
        public Builder icon(Supplier<ItemStack> icon) { return this; }
        public Builder displayItems(DisplayItemsGenerator generator) { this.displayItemsGenerator = generator; return this; }

        @SafeVarargs
        public final Builder withTabsBefore(ResourceKey<CreativeModeTab>... tabs) { return this; }

        public CreativeModeTab build() { return new CreativeModeTab(displayItemsGenerator); }
    }
}
