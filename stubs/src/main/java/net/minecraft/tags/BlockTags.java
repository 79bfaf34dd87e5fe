// Stand-in for the host game: the block tags the mod reads.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> LEAVES = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("leaves"));

    private BlockTags() {}
}
