// Stand-in for the host class net.neoforged.neoforge.registries.DeferredRegister.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;

/**
 * Queues a mod's entries of one registry; when the host posts the RegisterEvent of that registry,
 * calls the suppliers in registration order, registers the values and binds the holders.
 */
public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String namespace) {
        return new DeferredRegister<>(key, namespace);
    }

    public static Blocks createBlocks(String namespace) { return new Blocks(namespace); }

    public static Items createItems(String namespace) { return new Items(namespace); }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> sup) {
        return add(new DeferredHolder<>(key(name)), sup);
    }

    protected ResourceKey<T> key(String name) {
        return ResourceKey.create(registryKey, ResourceLocation.fromNamespaceAndPath(namespace, name));
    }

    /**
     * Nothing refuses entries added after this register's RegisterEvent has run, while NeoForge
     * throws then.
     */
    protected <I extends T, H extends DeferredHolder<T, I>> H add(H holder, Supplier<? extends I> sup) {
        if (entries.keySet().stream().anyMatch(h -> h.getId().equals(holder.getId()))) {
            throw new IllegalArgumentException("Duplicate registration " + holder.getId());
        }
        entries.put(holder, sup);
        return holder;
    }

    /** Listens on the mod bus for the registration of this register's registry. */
    public void register(IEventBus modBus) {
        // Each call adds one more listener in this stub, unlike NeoForge, which throws when a
        // register is put on an event bus a second time.
        modBus.addListener(RegisterEvent.class, this::onRegister);
    }

    @SuppressWarnings("unchecked")
    private void onRegister(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        entries.forEach((holder, sup) -> ((DeferredHolder<T, T>) holder).bind(event.register(registryKey, holder.getId(), sup::get)));
    }

    public static class Blocks extends DeferredRegister<Block> {
        Blocks(String namespace) { super(Registries.BLOCK, namespace); }

        @Override
        public <B extends Block> DeferredBlock<B> register(String name, Supplier<? extends B> sup) {
            return add(new DeferredBlock<>(key(name)), sup);
        }
    }

    public static class Items extends DeferredRegister<Item> {
        Items(String namespace) { super(Registries.ITEM, namespace); }

        @Override
        public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> sup) {
            return add(new DeferredItem<>(key(name)), sup);
        }
    }
}
