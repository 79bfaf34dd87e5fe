// Stand-in for the host game: a mod's list of registrations, made when its register event runs.
package net.neoforged.neoforge.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean registeredOnBus;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public static Blocks createBlocks(String namespace) { return new Blocks(namespace); }

    public static Items createItems(String namespace) { return new Items(namespace); }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        return register(name, id -> supplier.get());
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Function<ResourceLocation, ? extends I> function) {
        // This refuses new entries as soon as the register is on a bus, even before any register
        // event has fired, unlike NeoForge, which refuses them only after the register event has
        // fired.
        if (registeredOnBus) throw new IllegalStateException("Cannot register new entries after the register is on a bus");
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, name);
        DeferredHolder<T, I> holder = createHolder(registryKey, id);
        if (entries.putIfAbsent(holder, () -> function.apply(id)) != null) throw new IllegalArgumentException("Duplicate registration " + name);
        return holder;
    }

    protected <I extends T> DeferredHolder<T, I> createHolder(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation id) {
        return DeferredHolder.create(ResourceKey.create(registryKey, id));
    }

    /** Puts the entries into the registry when the mod bus fires its register event. */
    public void register(IEventBus bus) {
        if (registeredOnBus) throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus.");
        registeredOnBus = true;
        bus.addListener(RegisterEvent.class, this::addEntries);
    }

    @SuppressWarnings("unchecked")
    private void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        entries.forEach((holder, supplier) -> event.register(registryKey, holder.getId(), (Supplier<T>) supplier));
    }


    public static class Blocks extends DeferredRegister<Block> {
        protected Blocks(String namespace) {
            super(Registries.BLOCK, namespace);
        }

        @SuppressWarnings("unchecked")
        @Override public <B extends Block> DeferredBlock<B> register(String name, Function<ResourceLocation, ? extends B> function) {
            return (DeferredBlock<B>) super.register(name, function);
        }

        @Override protected <I extends Block> DeferredHolder<Block, I> createHolder(ResourceKey<? extends Registry<Block>> key, ResourceLocation id) {
            return new DeferredBlock<>(ResourceKey.create(key, id));
        }

        public <B extends Block> DeferredBlock<B> registerBlock(String name, Function<BlockBehaviour.Properties, ? extends B> function,
                                                                BlockBehaviour.Properties properties) {
            return register(name, id -> function.apply(properties));
        }

        public DeferredBlock<Block> registerSimpleBlock(String name, BlockBehaviour.Properties properties) {
            return registerBlock(name, Block::new, properties);
        }
    }

    public static class Items extends DeferredRegister<Item> {
        protected Items(String namespace) {
            super(Registries.ITEM, namespace);
        }

        @SuppressWarnings("unchecked")
        @Override public <I extends Item> DeferredItem<I> register(String name, Function<ResourceLocation, ? extends I> function) {
            return (DeferredItem<I>) super.register(name, function);
        }

        @Override protected <I extends Item> DeferredHolder<Item, I> createHolder(ResourceKey<? extends Registry<Item>> key, ResourceLocation id) {
            return new DeferredItem<>(ResourceKey.create(key, id));
        }

        public <I extends Item> DeferredItem<I> registerItem(String name, Function<Item.Properties, ? extends I> function,
                                                              Item.Properties properties) {
            return register(name, id -> function.apply(properties));
        }

        public <I extends Item> DeferredItem<I> registerItem(String name, Function<Item.Properties, ? extends I> function) {
            return registerItem(name, function, new Item.Properties());
        }

        public DeferredItem<Item> registerSimpleItem(String name) { return registerItem(name, Item::new); }

        public DeferredItem<BlockItem> registerSimpleBlockItem(DeferredBlock<?> block) {
            return register(block.getId().getPath(), id -> new BlockItem(block.get(), new Item.Properties()));
        }
    }
}
