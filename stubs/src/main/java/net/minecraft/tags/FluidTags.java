// Stand-in for the host game: the fluid tags the mod reads.
package net.minecraft.tags;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> WATER = TagKey.create(ResourceKey.<Fluid>createRegistryKey(
            ResourceLocation.withDefaultNamespace("fluid")), ResourceLocation.withDefaultNamespace("water"));

    private FluidTags() {}
}
