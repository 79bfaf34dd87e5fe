/*
 * Keeps a measuring pen's state in the item's custom data component under one compound key. That
 * state is a pen id, schema version, packed draft points, dimension, closed flag, revision counter
 * and a list of area references. Reads work on copies, so changes only stick once write stores a
 * new component. validated and references reject malformed data with IllegalArgumentException, and
 * ensureId assigns an id on first use. setPoints and setSelection replace the draft and raise the
 * revision, while selection rebuilds a SurveySelection from the stored points.
 */
package ai.ralbevik.measurement.platform;

import ai.ralbevik.measurement.core.SurveySelection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class PenData {
    private static final String KEY = "MeasurementPen";

    public record AreaReference(UUID id, String dimension) {}

    private PenData() {}

    public static CompoundTag read(ItemStack stack) {
        // getCompound yields an empty compound when the key is missing or holds another tag type,
        // so callers never get null.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompound(KEY);
    }
    public static void write(ItemStack stack, CompoundTag data) {
        // The whole root is copied and re-stored, so other keys in the item's custom data survive.
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        root.put(KEY, data);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }
    public static List<BlockPos> points(CompoundTag data) {
        // A missing Points entry reads as an empty array, which becomes an empty list.
        long[] values = data.getLongArray("Points");
        // At most MAX_STAKES points; each long is one packed block position.
        if (values.length > SurveySelection.MAX_STAKES) throw new IllegalArgumentException("too many points");
        return Arrays.stream(values).mapToObj(BlockPos::of).toList();
    }
    public static List<AreaReference> references(CompoundTag data) {
        Tag raw = data.get("Areas");
        if (raw == null) return List.of();
        // At most 64 rows are allowed, an empty list of any element type is accepted, and a
        // non-list tag is rejected.
        if (!(raw instanceof ListTag rows) || rows.size() > 64
            || (!rows.isEmpty() && rows.getElementType() != Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("invalid pen region list");
        }
        List<AreaReference> result = new ArrayList<>();
        java.util.Set<AreaReference> unique = new HashSet<>();
        for (int index = 0; index < rows.size(); index++) {
            CompoundTag row = rows.getCompound(index);
            if (!row.hasUUID("Id") || !row.contains("Dimension", Tag.TAG_STRING)) {
                throw new IllegalArgumentException("invalid pen region reference");
            }
            String dimension = row.getString("Dimension");
            // Names over 256 characters are rejected before parsing. The round-trip check demands
            // canonical form, so "overworld" parses to "minecraft:overworld", fails the equality
            // test and is rejected.
            ResourceLocation parsed = dimension.length() > 256
                ? null : ResourceLocation.tryParse(dimension);
            if (parsed == null || !parsed.toString().equals(dimension)) {
                throw new IllegalArgumentException("invalid reference dimension");
            }
            AreaReference reference = new AreaReference(row.getUUID("Id"), dimension);
            // Duplicates are judged by record equality, so the same id in two different dimensions
            // counts as two references.
            if (!unique.add(reference)) throw new IllegalArgumentException("duplicate pen region reference");
            result.add(reference);
        }
        return List.copyOf(result);
    }
    /** Checks the stored container, schema version, area references and pen id, then returns the pen data. */
    public static CompoundTag validated(ItemStack stack) {
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A missing key is accepted because read then gives an empty compound; only a key of the
        // wrong tag type fails.
        if (root.contains(KEY) && !root.contains(KEY, Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("invalid pen data container");
        }
        CompoundTag data = read(stack);
        // SchemaVersion is optional, but if present it must be an int of 0 or 1.
        if (data.contains("SchemaVersion") && (!data.contains("SchemaVersion", Tag.TAG_INT)
            || data.getInt("SchemaVersion") < 0 || data.getInt("SchemaVersion") > 1)) {
            throw new IllegalArgumentException("unsupported pen format");
        }
        // Called only for its checks; the parsed list is discarded.
        references(data);
        if (data.contains("PenId") && !data.hasUUID("PenId")) {
            throw new IllegalArgumentException("invalid pen identity");
        }
        return data;
    }
    public static UUID ensureId(ItemStack stack) {
        CompoundTag data = validated(stack);
        // An id and schema version 1 are written only when the pen has no id yet, so later calls
        // return the stored id without writing.
        if (!data.hasUUID("PenId")) {
            data.putUUID("PenId", UUID.randomUUID());
            data.putInt("SchemaVersion", 1);
            write(stack, data);
        }
        return data.getUUID("PenId");
    }

    public static void setPoints(ItemStack stack, List<BlockPos> points, String dimension) {
        ensureId(stack);
        // The data is re-read because ensureId may just have written an id. The point count is not
        // limited here; points enforces MAX_STAKES when the data is read back.
        CompoundTag data = read(stack);
        data.putLongArray("Points", points.stream().mapToLong(BlockPos::asLong).toArray());
        // Every call clears the closed flag.
        data.putString("Dimension", dimension); data.putBoolean("Closed", false);
        // A missing Revision reads as 0, so the first save stores 1.
        data.putLong("Revision", data.getLong("Revision") + 1);
        write(stack, data);
    }
    public static SurveySelection selection(CompoundTag data) {
        SurveySelection selection = new SurveySelection(); String dimension = data.getString("Dimension");
        for (BlockPos pos : points(data)) {
            // Each stored point is re-added under the stored dimension, and any result other than
            // ADDED rejects the whole draft.
            if (selection.add(new SurveySelection.Stake(dimension, pos.getX(), pos.getY(), pos.getZ())) != SurveySelection.AddResult.ADDED)
                throw new IllegalArgumentException("invalid pen draft");
        }
        // A closed draft is rebuilt by clicking its first stake again, which must report CLOSED; a
        // closed flag on an empty draft is ignored.
        if (data.getBoolean("Closed") && !selection.selectedStakes().isEmpty()
            && selection.click(selection.selectedStakes().get(0)) != SurveySelection.ClickResult.CLOSED) {
            throw new IllegalArgumentException("invalid closed draft");
        }
        return selection;
    }
    public static void setSelection(ItemStack stack, SurveySelection selection, String dimension) {
        setPoints(stack, selection.selectedStakes().stream()
            .map(stake -> new BlockPos(stake.x(), stake.y(), stake.z())).toList(), dimension);
        // setPoints has just cleared Closed, so the selection's real closed state is written back
        // afterwards; the revision rises only once.
        CompoundTag data = read(stack); data.putBoolean("Closed", selection.isClosed()); write(stack, data);
    }
}
