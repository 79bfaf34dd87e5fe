// Stand-in for the host game: a named tag and the registered objects in it.
package net.minecraft.tags;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class TagKey<T> {
    private final ResourceKey<? extends Registry<T>> registry;
    private final ResourceLocation location;
    private final Set<T> values = Collections.newSetFromMap(new IdentityHashMap<>());

    private TagKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }


    /** Puts a value in the tag, as the host's tag files do. */
    public void add(T value) { values.add(value); }

    public boolean contains(T value) { return values.contains(value); }

    @Override public String toString() { return "TagKey[" + registry.location() + " / " + location + "]"; }
}
