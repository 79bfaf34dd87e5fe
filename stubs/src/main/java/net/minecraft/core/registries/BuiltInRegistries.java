// Stand-in for the host game: the registries of blocks, items and the other game objects.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    /** Every registry by its key's location, in the order registers are fired. */
    public static final Map<ResourceLocation, Registry<?>> REGISTRY = new LinkedHashMap<>();
    /**
     * Only these five registries exist in this stub, while the game has many more; block and item
     * fall back to air, as the game's defaulted registries do.
     */
    public static final Registry<Block> BLOCK = add(Registries.BLOCK, "air");
    public static final Registry<Item> ITEM = add(Registries.ITEM, "air");
    public static final Registry<SoundEvent> SOUND_EVENT = add(Registries.SOUND_EVENT, null);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = add(Registries.BLOCK_ENTITY_TYPE, null);
    public static final Registry<MenuType<?>> MENU = add(Registries.MENU, null);

    private BuiltInRegistries() {}

    private static <T> Registry<T> add(ResourceKey<Registry<T>> key, String defaultPath) {
        Registry<T> registry = new Registry<>(key, defaultPath == null ? null : ResourceLocation.withDefaultNamespace(defaultPath));
        REGISTRY.put(key.location(), registry);
        return registry;
    }
}
