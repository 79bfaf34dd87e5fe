/*
 * Stores the ordered device stacks for one PlacedDevicesBlock and keeps the block's COUNT and the
 * clients in step with them. On the server, insert appends one held device and takeLast moves the
 * newest back into the player's main hand; both call changed(), which rewrites COUNT and pushes an
 * update, except that taking the final device removes the block. Loading checks saved data
 * strictly, and anything it does not recognise is kept as it was in preservedData, written back
 * unchanged on save, and makes the pile read-only. Clients receive only item ids and a read-only
 * flag and rebuild plain stacks from them for display and shape.
 */
package ai.ralbevik.measurement.platform;

import ai.ralbevik.measurement.MeasurementMod;
import ai.ralbevik.measurement.core.DeviceStacks;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class PlacedDevicesBlockEntity extends BlockEntity {
    private static final String KEY = "TraversePlacedDevices";
    /**
     * The saved compound must have exactly these keys and no others.
     */
    private static final Set<String> KEYS = Set.of("schema", "items");

    private final List<ItemStack> devices = new ArrayList<>(DeviceStacks.MAX_DEVICES);
    /**
     * Non-null only after a failed load; it holds a copy of the raw saved entry, or stays an empty
     * compound when that entry was absent.
     */
    private CompoundTag preservedData;
    /**
     * Set only by readVisuals on a client; loadAdditional clears it.
     */
    private boolean clientReadOnly;

    public PlacedDevicesBlockEntity(BlockPos pos, BlockState state) {
        super(MeasurementMod.PLACED_DEVICES_ENTITY.get(), pos, state);
    }

    public List<ItemStack> items() {
        // Callers get copies, so they cannot change the stored stacks.
        return devices.stream().map(ItemStack::copy).toList();
    }

    public List<ItemStack> getItems() {
        return items();
    }

    public boolean editable() {
        return preservedData == null && !clientReadOnly;
    }

    public boolean canInsert(ItemStack stack) {
        // The held stack must be exactly one item, and DeviceStacks.canAdd decides from the
        // current kinds, in order, plus the new kind.
        return editable() && stack.getCount() == 1
                && DeviceStacks.canAdd(devices.stream().map(DevicePlacement::kind).toList(),
                DevicePlacement.kind(stack));
    }

    public boolean insert(Player player, InteractionHand hand) {
        if (level == null || level.isClientSide
                || !DevicePlacement.mayChange(level, worldPosition, player)) {
            return false;
        }
        ItemStack held = player.getItemInHand(hand);
        if (!canInsert(held)) {
            return false;
        }
        // A copy is stored before the hand is cleared; since the count is one, emptying the hand
        // removes the whole stack.
        devices.add(held.copy());
        player.setItemInHand(hand, ItemStack.EMPTY);
        changed();
        DeviceFeedback.play(level, worldPosition, "dock_insert", SoundSource.BLOCKS);
        return true;
    }

    public boolean takeLast(Player player) {
        if (level == null || level.isClientSide || !editable() || devices.isEmpty()
                || !player.getMainHandItem().isEmpty()
                || !DevicePlacement.mayChange(level, worldPosition, player)) {
            return false;
        }
        // Removal is last-in, first-out; the main hand was checked empty above, so nothing held is
        // replaced.
        player.setItemInHand(InteractionHand.MAIN_HAND, devices.remove(devices.size() - 1));
        // For the last device the block is removed instead of calling changed(), since COUNT
        // cannot be zero; onRemove then finds an empty list and drops nothing more.
        if (devices.isEmpty()) {
            setChanged();
            level.removeBlock(worldPosition, false);
        } else {
            changed();
        }
        DeviceFeedback.play(level, worldPosition, "dock_remove", SoundSource.BLOCKS);
        return true;
    }

    public void dropContents() {
        if (level == null || level.isClientSide || !editable()) {
            return;
        }
        // The list is copied and emptied before spawning, so the entity no longer holds stacks
        // that are now items in the world.
        List<ItemStack> drops = new ArrayList<>(devices);
        devices.clear();
        setChanged();
        for (ItemStack stack : drops) {
            Block.popResource(level, worldPosition, stack);
        }
    }

    private void changed() {
        setChanged();
        if (level != null && !devices.isEmpty()) {
            BlockState oldState = getBlockState();
            BlockState newState = oldState.setValue(PlacedDevicesBlock.COUNT, devices.size());
            // setValue gives back the same state when the count is unchanged, so setBlock runs
            // only on a real change, while sendBlockUpdated always runs so clients get a fresh
            // update tag.
            if (newState != oldState) {
                level.setBlock(worldPosition, newState, Block.UPDATE_ALL);
            }
            level.sendBlockUpdated(worldPosition, oldState, newState, Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Unrecognised data is saved back as loaded; if the key was absent nothing is written for
        // it.
        if (preservedData != null) {
            if (preservedData.contains(KEY)) {
                tag.put(KEY, preservedData.get(KEY).copy());
            }
            return;
        }
        // Written shape is {schema: 1, items: [saved stack, ...]}.
        CompoundTag data = new CompoundTag();
        data.putInt("schema", 1);
        ListTag items = new ListTag();
        for (ItemStack stack : devices) {
            items.add(stack.save(registries));
        }
        data.put("items", items);
        tag.put(KEY, data);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Everything is reset first so that contents or flags from an earlier load do not survive.
        devices.clear();
        clientReadOnly = false;
        preservedData = null;
        // getCompound yields an empty compound when the key is absent; the contains check below
        // rejects that case.
        CompoundTag data = tag.getCompound(KEY);
        try {
            // For example, an extra key beside schema and items, or schema 2, makes the data
            // unrecognised.
            if (!tag.contains(KEY, Tag.TAG_COMPOUND)
                    || !data.getAllKeys().equals(KEYS)
                    || !data.contains("schema", Tag.TAG_INT)
                    || data.getInt("schema") != 1
                    || !data.contains("items", Tag.TAG_LIST)) {
                throw new IllegalArgumentException("Unknown pile format");
            }
            ListTag items = (ListTag) data.get("items");
            // An empty list is accepted whatever its element type; otherwise every element must be
            // a compound.
            if (items.size() > DeviceStacks.MAX_DEVICES
                    || !items.isEmpty() && items.getElementType() != Tag.TAG_COMPOUND) {
                throw new IllegalArgumentException("Invalid pile size or element type");
            }
            List<ItemStack> loaded = new ArrayList<>(items.size());
            for (int index = 0; index < items.size(); index++) {
                CompoundTag item = items.getCompound(index);
                // A stack may hold only id, count and components; id is required, and count and
                // components must have the right tag types when present.
                if (!Set.of("id", "count", "components").containsAll(item.getAllKeys())
                        || !item.contains("id", Tag.TAG_STRING)
                        || item.contains("count") && !item.contains("count", Tag.TAG_INT)
                        || item.contains("components") && !item.contains("components", Tag.TAG_COMPOUND)) {
                    throw new IllegalArgumentException("Unknown stack fields");
                }
                // A failed parse throws from orElseThrow, which the catch below handles like the
                // checks above.
                ItemStack stack = ItemStack.parse(registries, item).orElseThrow();
                if (stack.getCount() != 1 || DevicePlacement.kind(stack) == null) {
                    throw new IllegalArgumentException("Invalid device");
                }
                loaded.add(stack);
            }
            // Stacks are collected in a separate list and committed only after the whole
            // arrangement passes, so a load is never partly applied.
            if (!DeviceStacks.valid(loaded.stream().map(DevicePlacement::kind).toList())) {
                throw new IllegalArgumentException("Invalid pile arrangement");
            }
            devices.addAll(loaded);
        } catch (RuntimeException exception) {
            // Unrecognised data is kept untouched and the pile becomes read-only
            preservedData = new CompoundTag();
            // Without the key, preservedData stays empty, which still makes the pile read-only.
            if (tag.contains(KEY)) {
                preservedData.put(KEY, tag.get(KEY).copy());
            }
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Only item ids go to clients, with no counts or components, plus whether the server copy
        // is editable.
        CompoundTag tag = new CompoundTag();
        ListTag items = new ListTag();
        for (ItemStack stack : devices) {
            items.add(StringTag.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()));
        }
        tag.put("visual_items", items);
        tag.putBoolean("read_only", !editable());
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet is built from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        readVisuals(tag);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet,
                             HolderLookup.Provider registries) {
        readVisuals(packet.getTag());
    }

    private void readVisuals(CompoundTag tag) {
        // A server-side copy ignores visual data; with no level yet the tag is still read.
        if (level != null && !level.isClientSide) {
            return;
        }
        devices.clear();
        clientReadOnly = tag.getBoolean("read_only");
        // getList yields an empty list when the entry is missing or holds another element type.
        ListTag items = tag.getList("visual_items", Tag.TAG_STRING);
        // An oversized list leaves the client pile empty and read-only.
        if (items.size() > DeviceStacks.MAX_DEVICES) {
            clientReadOnly = true;
            return;
        }
        for (int index = 0; index < items.size(); index++) {
            ResourceLocation id = ResourceLocation.tryParse(items.getString(index));
            if (id == null) {
                devices.clear();
                clientReadOnly = true;
                return;
            }
            // Display stacks are single items built from the id alone.
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id));
            if (DevicePlacement.kind(stack) == null) {
                devices.clear();
                clientReadOnly = true;
                return;
            }
            devices.add(stack);
        }
        // The same arrangement rule as the server load applies; any failure leaves the client with
        // an empty, read-only pile, which cannot be mined and draws the fallback shape.
        if (!DeviceStacks.valid(devices.stream().map(DevicePlacement::kind).toList())) {
            devices.clear();
            clientReadOnly = true;
        }
    }
}
