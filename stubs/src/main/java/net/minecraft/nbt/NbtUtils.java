// Stand-in for the host game: block states as NBT.
package net.minecraft.nbt;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {}

    /** {Name, Properties: {name: value}}. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        if (!state.getValues().isEmpty()) {
            CompoundTag properties = new CompoundTag();
            state.getValues().forEach((property, value) -> properties.putString(property.getName(), ((Property) property).getName((Comparable) value)));
            tag.put("Properties", properties);
        }
        return tag;
    }

    /** Unknown blocks read as air; unknown property values keep the default. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static BlockState readBlockState(CompoundTag tag) {
        // Looks the block up in the built-in registry, while the game's readBlockState takes a
        // block lookup as its first argument.
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Name"));
        Block block = BuiltInRegistries.BLOCK.get(id);
        BlockState state = block.defaultBlockState();
        CompoundTag properties = tag.getCompound("Properties");
        for (String name : properties.getAllKeys()) {
            Property property = block.getStateDefinition().getProperty(name);
            if (property == null) continue;
            var value = property.getValue(properties.getString(name));
            if (value.isPresent()) state = state.setValue(property, (Comparable) value.get());
        }
        return state;
    }
}
