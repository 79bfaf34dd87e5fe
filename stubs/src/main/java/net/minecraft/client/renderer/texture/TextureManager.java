// Stand-in for the host game: the textures registered by name.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();

    public ResourceLocation register(String name, DynamicTexture texture) {
        int n = counters.merge(name, 1, Integer::sum);
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("minecraft", String.format(Locale.ROOT, "dynamic/%s_%d", name, n));
        textures.put(id, texture);
        return id;
    }

    /**
     * An unknown id gives null here, where the game loads and registers a texture for it from
     * resources.
     */
    public DynamicTexture getTexture(ResourceLocation id) { return textures.get(id); }

    public void release(ResourceLocation id) { textures.remove(id); }
}
