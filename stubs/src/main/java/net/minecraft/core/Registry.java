// Stand-in for the host game: a registry of ids and objects, both ways.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    /** defaultKey, when set, is what unknown ids and objects resolve to (air for blocks and items). */
    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        // Registries never freeze in this stub, so a registration is accepted at any time, unlike
        // the game's frozen registries.
        if (registry.byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id);
        registry.byId.put(id, value);
        registry.byValue.put(value, id);
        return value;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public T get(ResourceLocation id) {
        T value = id == null ? null : byId.get(id);
        return value != null || defaultKey == null ? value : byId.get(defaultKey);
    }

    public ResourceLocation getKey(T value) {
        ResourceLocation id = byValue.get(value);
        return id != null ? id : defaultKey;
    }

    public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }
}
