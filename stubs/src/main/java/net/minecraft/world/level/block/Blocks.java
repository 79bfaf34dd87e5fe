// Stand-in for the host game: the vanilla blocks of a flat world.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air().replaceable().noCollission()));
    public static final Block STONE = register("stone", new Block(Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().mapColor(MapColor.GRASS).strength(0.6F)));
    public static final Block SHORT_GRASS = register("short_grass",
            new Block(Properties.of().mapColor(MapColor.PLANT).replaceable().noCollission().instabreak()));
    public static final Block FERN = register("fern",
            new Block(Properties.of().mapColor(MapColor.PLANT).replaceable().noCollission().instabreak()));
    public static final Block OAK_LEAVES = register("oak_leaves", new Block(Properties.of().mapColor(MapColor.PLANT).strength(0.2F)));
    /**
     * Water here is a plain block whose only water behaviour is its fluid state; in the game it is
     * a liquid block that also flows and spreads.
     */
    public static final Block WATER = register("water",
            new Block(Properties.of().mapColor(MapColor.WATER).replaceable().noCollission().strength(100.0F)) {
                @Override protected FluidState getFluidState(BlockState state) { return Fluids.WATER.defaultFluidState(); }
            });

    static {
        // Tag membership is set in code here; in the game, block tags are filled from data packs
        // when they load.
        BlockTags.LEAVES.add(OAK_LEAVES);
    }

    private Blocks() {}

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
