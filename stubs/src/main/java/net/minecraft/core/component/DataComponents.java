// Stand-in for the host game: the data component types the mod uses.
package net.minecraft.core.component;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>(
            ResourceLocation.withDefaultNamespace("custom_data"), CustomData::copyTag, tag -> {
                if (!(tag instanceof CompoundTag compound)) throw new IllegalArgumentException("custom_data must be a compound");
                return CustomData.of(compound);
            });
    /**
     * Only custom_data is listed here, while the game defines many more data component types.
     */
    public static final List<DataComponentType<?>> TYPES = List.of(CUSTOM_DATA);

    private DataComponents() {}
}
