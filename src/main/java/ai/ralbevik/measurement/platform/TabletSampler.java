/*
 * Samples terrain around players carrying tablets and feeds averaged cell colours and heights into
 * TabletWorldData. carry must be called for a tablet in the current game tick to register or keep
 * its Job. Once per tick per level, sampleLevel drops jobs not refreshed that tick or no longer
 * valid, then spends a fixed probe budget round-robin across the rest. Each Job scans 2x2 cells
 * around its player, nearest first, reading one block per probe. A cell is passed to observe once
 * all four of its columns have hit a coloured block.
 */
package ai.ralbevik.measurement.platform;

import ai.ralbevik.measurement.core.TabletMaps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class TabletSampler {
    /**
     * Probe budget per level per tick, shared by all active tablets; with 3 jobs each gets 170 or
     * 171 probes.
     */
    public static final int PROBES_PER_TICK = 512;
    private static final List<Offset> OFFSETS = offsets();

    private TabletSampler() {
    }

    static final class Schedule {
        /**
         * Keyed by tablet id in registration order, which fixes the order of the round-robin.
         */
        final Map<UUID, Job> jobs = new LinkedHashMap<>();
        /**
         * Keeps counting across ticks, so the rotation resumes where the previous tick stopped
         * instead of starting at the first job again.
         */
        int turn;
        /**
         * Last game tick handled, so a level is sampled at most once per tick.
         */
        long processedTick = Long.MIN_VALUE;
    }

    private record Offset(int x, int z) {
    }

    // Cell offsets around the player, nearest first
    private static List<Offset> offsets() {
        List<Offset> offsets = new ArrayList<>();
        // With BASE_STEP as the stride, the grid covers -66..66 on both axes relative to the
        // player's aligned anchor.
        for (int z = -66; z <= 66; z += TabletMaps.BASE_STEP) for (int x = -66; x <= 66; x += TabletMaps.BASE_STEP) offsets.add(new Offset(x, z));
        // The sort is stable, so offsets at equal distance keep their generation order, z first
        // and then x.
        offsets.sort(Comparator.comparingInt(offset -> offset.x() * offset.x() + offset.z() * offset.z()));
        return List.copyOf(offsets);
    }

    static void carry(ServerLevel level, ServerPlayer player, ItemStack stack, UUID id) {
        if (!player.isAlive() || player.isSpectator()) return;
        TabletWorldData worldData = TabletWorldData.get(level);
        if (!worldData.editable()) return;
        Schedule schedule = worldData.schedule;
        Job job = schedule.jobs.get(id);
        // A different player or ItemStack instance under the same id replaces the job and discards
        // its progress.
        if (job == null || job.player != player || job.stack != stack) {
            // New tablets beyond MAX_DEVICES are ignored rather than evicting older ones.
            if (job == null && schedule.jobs.size() >= TabletMaps.MAX_DEVICES) return;
            job = new Job(player, stack, id);
            schedule.jobs.put(id, job);
        }
        // sampleLevel keeps only jobs whose seen equals the current game time, so a tablet not
        // carried this tick is dropped.
        job.seen = level.getGameTime();
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        for (ServerLevel level : event.getServer().getAllLevels()) sampleLevel(level);
    }

    private static void sampleLevel(ServerLevel level) {
        TabletWorldData data = TabletWorldData.get(level);
        Schedule schedule = data.schedule;
        long tick = level.getGameTime();
        if (schedule.processedTick == tick) return;
        schedule.processedTick = tick;
        // Runs before the read-only check, so stale jobs are removed even when no sampling
        // happens.
        schedule.jobs.values().removeIf(job -> job.seen != tick || !job.valid(level));
        if (!data.editable() || schedule.jobs.isEmpty()) return;
        List<Job> jobs = new ArrayList<>(schedule.jobs.values());
        // Probes are shared round-robin between all active tablets
        for (int work = 0; work < PROBES_PER_TICK; work++) {
            // floorMod keeps the index non-negative after turn overflows past Integer.MAX_VALUE.
            Job job = jobs.get(Math.floorMod(schedule.turn++, jobs.size()));
            job.probe(level, data);
        }
    }

    private static final class Job {
        final ServerPlayer player;
        final ItemStack stack;
        final UUID id;
        final BlockPos.MutableBlockPos probePos = new BlockPos.MutableBlockPos();
        long seen;
        /**
         * MIN_VALUE makes the first probe register a move and set the anchor.
         */
        int playerX = Integer.MIN_VALUE, playerZ, playerY;
        /**
         * A probeY of MIN_VALUE means the current column has not yet read its surface height.
         */
        int anchorX, anchorZ, cursor, probeY = Integer.MIN_VALUE;
        /**
         * column counts the finished columns of the current cell (0 to 3); the others are running
         * sums for that cell.
         */
        int column, red, green, blue, height, flags;

        Job(ServerPlayer player, ItemStack stack, UUID id) {
            this.player = player;
            this.stack = stack;
            this.id = id;
        }

        boolean valid(ServerLevel level) {
            if (player.level() != level || !player.isAlive() || player.isSpectator()) return false;
            boolean held = false;
            // The exact stack instance must still be in the inventory; an equal copy does not
            // count.
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                if (player.getInventory().getItem(slot) == stack) { held = true; break; }
            }
            if (!held) return false;
            try {
                // Unreadable tablet data makes the job invalid instead of propagating the
                // exception.
                return id.equals(TabletData.read(stack));
            } catch (IllegalArgumentException invalid) {
                return false;
            }
        }

        void next() {
            // Wraps from the farthest offset back to the nearest, so sampling repeats while the
            // player stays put.
            cursor = (cursor + 1) % OFFSETS.size();
            clearCell();
        }

        void clearCell() {
            probeY = Integer.MIN_VALUE;
            flags = height = blue = green = red = column = 0;
        }

        void probe(ServerLevel level, TabletWorldData data) {
            if (player.level() != level || !player.isAlive() || player.isSpectator()) return;
            int currentX = player.blockPosition().getX(), currentZ = player.blockPosition().getZ();
            int currentY = player.blockPosition().getY();
            // Any block move, vertical included, re-anchors and drops the partial cell; cursor is
            // kept, so the scan carries on from the same offset around the new anchor.
            if (currentX != playerX || currentZ != playerZ || currentY != playerY) {
                playerX = currentX; playerZ = currentZ;
                anchorX = TabletMaps.align(currentX, TabletMaps.BASE_STEP); anchorZ = TabletMaps.align(currentZ, TabletMaps.BASE_STEP);
                playerY = currentY;
                clearCell();
            }
            Offset offset = OFFSETS.get(cursor);
            int cellX = anchorX + offset.x(), cellZ = anchorZ + offset.z();
            // A cell is skipped unless its position is valid and all four of its columns pass
            // nearby for the player's exact position.
            if (!TabletMaps.validSamplePosition(cellX, cellZ)) { next(); return; }
            for (int dz = 0; dz < 2; dz++) for (int dx = 0; dx < 2; dx++) {
                if (!TabletMaps.nearby(cellX + dx, cellZ + dz, player.getX(), player.getZ())) {
                    next(); return;
                }
            }
            // Each 2x2 cell is sampled one column at a time, walking down from the surface
            int x = cellX + column % 2, z = cellZ + column / 2;
            // Columns 0..3 map to offsets (0,0), (1,0), (0,1) and (1,1) inside the cell, so column
            // 3 reads cellX + 1, cellZ + 1.
            int ceiling = level.getMaxBuildHeight() - 1, floor = level.getMinBuildHeight();
            // Only chunks already loaded are read; an unloaded column abandons the whole cell.
            LevelChunk loaded = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
            if (loaded == null) { next(); return; }
            // A column's first probe starts at the WORLD_SURFACE height, clamped to the build
            // ceiling.
            if (probeY == Integer.MIN_VALUE) {
                int surface = loaded.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);
                if (surface > ceiling) { next(); return; }
                probeY = Math.min(ceiling, surface);
            }
            // Passing below the build floor without a usable block abandons the cell.
            if (probeY < floor) { next(); return; }
            probePos.set(x, probeY, z);
            LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
            if (chunk == null) { next(); return; }
            BlockState state = chunk.getBlockState(probePos);
            // Each call reads one block, so descending through air costs one probe per block.
            if (state.isAir()) { probeY--; return; }
            if (probeY == ceiling && ceiling < level.getMaxBuildHeight() - 1) { next(); return; }
            // The block's map colour is replaced by the biome tint for water, leaves and
            // grass-like blocks.
            int rgb = state.getMapColor(level, probePos).col;
            boolean water = state.getFluidState().is(FluidTags.WATER);
            Biome biome = level.getBiome(probePos).value();
            if (water) rgb = biome.getWaterColor();
            else if (state.is(BlockTags.LEAVES)) rgb = biome.getFoliageColor();
            else if (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.SHORT_GRASS) || state.is(Blocks.FERN)) {
                rgb = biome.getGrassColor(x, z);
            }
            ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            // Boundary marker blocks from either namespace are counted and flagged even when their
            // colour is zero.
            boolean marker = blockId.getPath().equals("boundary_marker")
                    && (blockId.getNamespace().equals("haibaras_traverse")
                    || blockId.getNamespace().equals("haibaras_measurement"));
            // A zero colour without water or a marker is treated as see-through, and the walk
            // continues downward.
            if (rgb == 0 && !water && !marker) { probeY--; return; }
            // Channels and heights are summed per column and averaged once the cell is complete.
            red += rgb >> 16 & 255; green += rgb >> 8 & 255; blue += rgb & 255;
            height += probeY; flags |= TabletMaps.KNOWN | (water ? TabletMaps.WATER : 0) | (marker ? TabletMaps.MARKER : 0);
            // Four columns make a cell. Red sums of 100, 101, 102 and 103 give 101 by integer
            // division. floorDiv rounds negative height sums down, so -15 over four gives -4 where
            // plain division would give -3.
            if (++column == 4) {
                data.observe(id, cellX, cellZ, new TabletMaps.Sample(
                        red / column << 16 | (green / column) << 8 | (blue / column),
                        Math.floorDiv(height, column), (byte) flags));
                // Moving on clears the sums and resets the column count for the next cell.
                next();
            } else probeY = Integer.MIN_VALUE;
        }

    }
}
