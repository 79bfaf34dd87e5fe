// Stand-in for the host game: a registry entry that is looked up once its register event has run.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T>, Holder<R> {
    protected final ResourceKey<R> key;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) { return new DeferredHolder<>(key); }

    public ResourceKey<R> getKey() { return key; }
    public ResourceLocation getId() { return key.location(); }

    public boolean isBound() {
        Registry<?> registry = BuiltInRegistries.REGISTRY.get(key.registry());
        return registry != null && registry.containsKey(key.location());
    }

    /** Throws while the entry is not registered yet. */
    @SuppressWarnings("unchecked")
    @Override public T get() {
        // Looks the registry up by key on every call, unlike NeoForge, which binds and keeps a
        // holder once the entry exists; here an entry registered later is seen at once.
        Registry<?> registry = BuiltInRegistries.REGISTRY.get(key.registry());
        if (registry == null || !registry.containsKey(key.location())) throw new NullPointerException("Trying to access unbound value: " + key);
        return (T) registry.get(key.location());
    }

    @Override public R value() { return get(); }

    @Override public String toString() { return "DeferredHolder{" + key + "}"; }
}
