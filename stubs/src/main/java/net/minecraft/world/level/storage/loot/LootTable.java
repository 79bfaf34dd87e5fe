// Stand-in for the host game: a block's loot table from data/<ns>/loot_table/blocks/<path>.json.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Reads the parts of the loot format that block tables use: pools of item entries, the
 * survives_explosion and block_state_property conditions, and copy_custom_data from the block
 * entity. Anything else fails loudly.
 */
public final class LootTable {
    private LootTable() {}

    public static List<ItemStack> blockDrops(BlockState state, ServerLevel level, BlockEntity blockEntity) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        JsonObject table = read("data/" + id.getNamespace() + "/loot_table/blocks/" + id.getPath() + ".json");
        List<ItemStack> drops = new ArrayList<>();
        if (table == null) return drops;
        for (JsonElement poolElement : array(table, "pools")) {
            JsonObject pool = poolElement.getAsJsonObject();
            if (!conditions(pool, state)) continue;
            // rolls must be a plain integer and bonus_rolls is ignored; the game also takes number
            // providers.
            int rolls = pool.has("rolls") ? pool.get("rolls").getAsInt() : 1;
            for (int roll = 0; roll < rolls; roll++) {
                // Every item entry drops on each roll; the game picks one passing entry per roll
                // by weight.
                for (JsonElement entryElement : array(pool, "entries")) {
                    JsonObject entry = entryElement.getAsJsonObject();
                    if (!entry.get("type").getAsString().equals("minecraft:item"))
                        throw new IllegalStateException("Unsupported loot entry " + entry.get("type") + " in " + id);
                    if (!conditions(entry, state)) continue;
                    ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry.get("name").getAsString())));
                    functions(entry, stack, blockEntity, level);
                    functions(pool, stack, blockEntity, level);
                    functions(table, stack, blockEntity, level);
                    if (!stack.isEmpty()) drops.add(stack);
                }
            }
        }
        return drops;
    }

    private static JsonObject read(String path) {
        try (InputStream in = LootTable.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonArray array(JsonObject object, String key) {
        return object.has(key) ? object.getAsJsonArray(key) : new JsonArray();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean conditions(JsonObject holder, BlockState state) {
        for (JsonElement element : array(holder, "conditions")) {
            JsonObject condition = element.getAsJsonObject();
            switch (condition.get("condition").getAsString()) {
                // Always passes here; the game keeps the drop with chance 1/radius when an
                // explosion radius is given.
                case "minecraft:survives_explosion" -> { }
                case "minecraft:block_state_property" -> {
                    if (!BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString().equals(condition.get("block").getAsString())) return false;
                    // Only exact string values match; a min/max range, which the game accepts,
                    // throws here.
                    for (Map.Entry<String, JsonElement> wanted : condition.getAsJsonObject("properties").entrySet()) {
                        Property property = state.getBlock().getStateDefinition().getProperty(wanted.getKey());
                        if (property == null || !property.getName((Comparable) state.getValue(property)).equals(wanted.getValue().getAsString())) return false;
                    }
                }
                default -> throw new IllegalStateException("Unsupported loot condition " + condition.get("condition"));
            }
        }
        return true;
    }

    private static void functions(JsonObject holder, ItemStack stack, BlockEntity blockEntity, ServerLevel level) {
        for (JsonElement element : array(holder, "functions")) {
            JsonObject function = element.getAsJsonObject();
            String name = function.get("function").getAsString();
            if (!name.equals("minecraft:copy_custom_data") || !function.get("source").getAsString().equals("block_entity"))
                throw new IllegalStateException("Unsupported loot function " + function);
            if (blockEntity == null) continue;
            CompoundTag source = blockEntity.saveWithFullMetadata(level.registryAccess());
            CustomData.update(DataComponents.CUSTOM_DATA, stack, custom -> {
                for (JsonElement opElement : array(function, "ops")) {
                    JsonObject op = opElement.getAsJsonObject();
                    // source and target are single top-level keys here; the game reads both as NBT
                    // paths.
                    Tag value = source.get(op.get("source").getAsString());
                    if (value == null) continue;
                    String target = op.get("target").getAsString();
                    String mode = op.has("op") ? op.get("op").getAsString() : "replace";
                    if (mode.equals("merge") && value instanceof CompoundTag merged && custom.get(target) instanceof CompoundTag into) {
                        // Merges one level deep; the game's merge recurses into nested compounds.
                        for (String key : merged.getAllKeys()) into.put(key, merged.get(key).copy());
                    } else if (mode.equals("replace") || mode.equals("merge")) {
                        custom.put(target, value.copy());
                    } else {
                        throw new IllegalStateException("Unsupported copy_custom_data op " + mode);
                    }
                }
            });
        }
    }
}
