/*
 * Checks that a carried map tablet samples the ground around its holder into per-tablet map data.
 * The tests check sampling reach, the water and marker flags, and that samples are written as
 * .index and .tile files under the world folder and read back after a restart. Samples are looked
 * up in a snapshot map by TabletMaps.key(x, z).
 */
package ai.ralbevik.measurement.platform;

import static ai.ralbevik.measurement.HostTestSupport.hold;
import static ai.ralbevik.measurement.HostTestSupport.useOn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.ralbevik.measurement.HostTestSupport;
import ai.ralbevik.measurement.core.TabletMaps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TabletTest {
    /** Flat-world grass as the biome tints it. */
    private static final int GRASS = 0x91BD59;
    @TempDir
    Path world;

    @Test
    void aCarriedTabletMapsTheGroundIntoTilesKeptOverARestart() throws Exception {
        MinecraftServer server = HostTestSupport.start(world);
        ServerPlayer player = server.joinPlayer("Walker");
        ItemStack tablet = hold(player, "map_tablet", 1);
        // One tick lets the tablet run before its id is read.
        server.tickServer();
        UUID id = TabletData.read(tablet);
        TabletWorldData data = TabletWorldData.get(player.serverLevel());
        int first = data.sampleCount(id);
        for (int tick = 0; tick < 60; tick++) server.tickServer();
        // The first tick already stores samples, and 60 more ticks add to them.
        assertTrue(first > 0 && data.sampleCount(id) > first);
        Map<Long, TabletMaps.Sample> known = data.snapshot(id);
        // The grass at (0,0) is sampled with its top at y 63 and only the KNOWN flag.
        assertEquals(new TabletMaps.Sample(GRASS, 63, TabletMaps.KNOWN), known.get(TabletMaps.key(0, 0)));
        server.saveAll();
        try (Stream<Path> files = Files.walk(world.resolve("haibaras_traverse_maps"))) {
            List<String> names = files.map(Path::toString).toList();
            assertTrue(names.stream().anyMatch(name -> name.endsWith(".index")));
            assertTrue(names.stream().anyMatch(name -> name.endsWith(".tile")));
        }

        ServerPlayer back = HostTestSupport.start(world).joinPlayer("Walker");
        TabletWorldData reloaded = TabletWorldData.get(back.serverLevel());
        // The reloaded data has the same number of samples and an equal snapshot.
        assertEquals(known.size(), reloaded.sampleCount(id));
        assertEquals(known, reloaded.snapshot(id));
    }

    @Test
    void samplingReachesSixtyFourBlocksAndFlagsWaterAndMarkers() {
        MinecraftServer server = HostTestSupport.start(world);
        ServerPlayer player = server.joinPlayer("Walker");
        ServerLevel level = player.serverLevel();
        for (int x = 10; x < 12; x++) for (int z = 4; z < 6; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.WATER.defaultBlockState(), 3);
        hold(player, "boundary_marker", 1);
        // A marker placed on top of the block at (-6, 63, -6) sets the MARKER flag on that column.
        useOn(player, new BlockPos(-6, 63, -6), Direction.UP);
        ItemStack tablet = hold(player, "map_tablet", 1);
        for (int tick = 0; tick < 60; tick++) server.tickServer();
        Map<Long, TabletMaps.Sample> known = TabletWorldData.get(level).snapshot(TabletData.read(tablet));
        // The reach is a circle, not a square. (-44,44) is about 62.2 blocks from (0,0) and is
        // kept, while (-46,46) is about 65.1 and is not, though a square of half-width 64 would
        // hold both.
        assertTrue(known.containsKey(TabletMaps.key(62, 0)) && known.containsKey(TabletMaps.key(-44, 44)));
        assertNull(known.get(TabletMaps.key(64, 0)));
        assertNull(known.get(TabletMaps.key(-46, 46)));
        // Water columns take the biome's water colour and both the KNOWN and WATER flags.
        int water = level.getBiome(new BlockPos(10, 63, 4)).value().getWaterColor();
        assertEquals(new TabletMaps.Sample(water, 63, (byte) (TabletMaps.KNOWN | TabletMaps.WATER)), known.get(TabletMaps.key(10, 4)));
        assertEquals(TabletMaps.KNOWN | TabletMaps.MARKER, known.get(TabletMaps.key(-6, -6)).flags());
        // (8,4) lies two blocks from the pool and keeps only KNOWN, so the water flag does not
        // spread to neighbours.
        assertEquals(TabletMaps.KNOWN, known.get(TabletMaps.key(8, 4)).flags());
    }
}
