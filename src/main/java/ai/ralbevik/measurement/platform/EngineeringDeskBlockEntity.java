/*
 * Keeps the contents of a three-slot engineering desk together with a bounded list of attached
 * project UUIDs, and stores both under strictly checked NBT schemas. The NOTEBOOK slot holds a
 * FieldRadioItem. Players move devices in and out through insert and remove. status and
 * syncRegions read the docked items and the server's tablet and survey data to build chat
 * messages. When stored desk or project data fails validation, the raw tag is kept and written
 * back unchanged. editable() then turns false, so insert, remove, attach, spill and the sync
 * methods refuse to act. Clients receive only item-type visuals plus a short-lived signal.
 */
package ai.ralbevik.measurement.platform;

import ai.ralbevik.measurement.MeasurementMod;
import ai.ralbevik.measurement.core.EngineeringProjects;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class EngineeringDeskBlockEntity extends BlockEntity {
    /**
     * NBT key of the desk slot data, and the only key allowed inside a non-empty recovery
     * compound.
     */
    private static final String KEY = "TraverseDesk";
    /**
     * On save this holds a copy of unreadable desk data, or an empty compound when the desk data
     * was written normally; EngineeringDeskItem checks it in the item's custom data.
     */
    public static final String RECOVERY = "TraverseDeskRecovery";
    /**
     * Slot indices; slotOf ties each one to a single item class, and SLOTS bounds every slot loop
     * and range check.
     */
    public static final int TABLET = 0;
    public static final int NOTEBOOK = 1;
    public static final int PEN = 2;
    public static final int SLOTS = 3;
    /**
     * One stack per slot, never null; inserted stacks are count 1, and loaded ones are checked for
     * count 1 and the matching item class.
     */
    private final ItemStack[] devices = {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY};
    /**
     * Feedback colour code shown on docked items; it only counts while the game time is below
     * signalUntil.
     */
    private int signal;
    private long signalUntil;
    /**
     * Non-null after desk data failed to load; it holds that data under KEY so saveAdditional can
     * write it back untouched.
     */
    private CompoundTag unsupported;
    public static final String PROJECTS = "TraverseProjects";
    /**
     * Returns 0 with no level or once expired; for example, feedback at tick 100 keeps the signal
     * through tick 124.
     */
    public int signal() {
        return level != null && level.getGameTime() < signalUntil ? signal : 0;
    }

    public long signalUntil() {
        return signalUntil;
    }

    /**
     * Needs a level; changed() pushes the new signal and its 25-tick expiry to clients.
     */
    public void feedback(int state, String sound) {
        signal = state;
        signalUntil = level.getGameTime() + 25;
        changed();
        DeviceFeedback.play(level, worldPosition, sound, net.minecraft.sounds.SoundSource.BLOCKS);
    }

    private final List<UUID> projectIds = new ArrayList<>();
    /**
     * Copy of the whole root tag whose project data failed validation; while set, the project list
     * stays empty and the desk is not editable.
     */
    private CompoundTag unsupportedProjects;

    public List<UUID> projectIds() {
        return List.copyOf(projectIds);
    }

    /**
     * An ID that is already attached always passes, so re-attaching at the limit is a no-op
     * instead of an error.
     */
    public boolean canAttach(UUID id) {
        return projectIds.contains(id)
                || projectIds.size() < EngineeringProjects.MAX_DESK_PROJECTS;
    }

    /**
     * Throws rather than returning false when the desk is not editable or is full; duplicates are
     * ignored without marking the entity changed.
     */
    public void attach(UUID id) {
        if (!editable() || !canAttach(id))
            throw new IllegalArgumentException("desk archive full");
        if (!projectIds.contains(id)) {
            projectIds.add(id);
            changed();
        }
    }

    public ItemStack copyDevice(int slot) {
        return devices[slot].copy();
    }

    /**
     * TabletData.ensure may give the docked tablet a new ID and so alter the stored stack, which
     * is why changed() saves and resyncs.
     */
    public java.util.UUID tabletForSync() {
        if (!editable() || devices[TABLET].isEmpty())
            throw new IllegalArgumentException("tablet missing");
        java.util.UUID id = TabletData.ensure(devices[TABLET]);
        changed();
        return id;
    }

    private CompoundTag projectTag() {
        if (unsupportedProjects != null) return unsupportedProjects.copy();
        CompoundTag tag = new CompoundTag();
        // Schema 1 layout is {Schema:1, Ids:[{Id:uuid}, ...]}, the only shape readProjects
        // accepts.
        tag.putInt("Schema", 1);
        net.minecraft.nbt.ListTag ids = new net.minecraft.nbt.ListTag();
        for (UUID id : projectIds) {
            CompoundTag row = new CompoundTag();
            row.putUUID("Id", id);
            ids.add(row);
        }
        tag.put("Ids", ids);
        return tag;
    }
    private void readProjects(CompoundTag root) {
        projectIds.clear();
        unsupportedProjects = null;
        // A missing project tag means an empty, editable archive.
        if (!root.contains(PROJECTS)) return;
        try {
            ProjectNbt.require(root, PROJECTS, Tag.TAG_COMPOUND);
            CompoundTag tag = root.getCompound(PROJECTS);
            ProjectNbt.exact(tag, "Schema", "Ids");
            if (ProjectNbt.integer(tag, "Schema") != 1)
                throw new IllegalArgumentException("schema");
            // MAX_DESK_PROJECTS is passed as the list bound; a non-compound row makes the cast
            // throw ClassCastException, which the catch below also handles.
            for (Tag value : ProjectNbt.list(tag,"Ids",EngineeringProjects.MAX_DESK_PROJECTS)) {
                CompoundTag row = (CompoundTag)value; ProjectNbt.exact(row,"Id");
                UUID id = ProjectNbt.uuid(row, "Id");
                // A duplicate ID rejects the whole tag, not just the repeat.
                if (projectIds.contains(id)) throw new IllegalArgumentException("duplicate project");
                projectIds.add(id);
            }
        } catch (RuntimeException invalid) {
            // Any failure drops all IDs and keeps the full root copy, from which saveAdditional
            // later reads PROJECTS back.
            projectIds.clear();
            unsupportedProjects = root.copy();
        }
    }
    public EngineeringDeskBlockEntity(BlockPos pos, BlockState state) {
        super(MeasurementMod.ENGINEERING_DESK_ENTITY.get(), pos, state);
    }

    /**
     * Maps an item to its only valid slot, or to -1 for empty or other items; insert,
     * loadAdditional and handleUpdateTag all rely on it.
     */
    public static int slotOf(ItemStack stack) {
        if (stack.isEmpty())
            return -1;
        if (stack.getItem() instanceof MapTabletItem)
            return TABLET;
        if (stack.getItem() instanceof FieldRadioItem)
            return NOTEBOOK;
        if (stack.getItem() instanceof SurveyPenItem)
            return PEN;
        return -1;
    }

    public boolean editable() {
        return unsupported == null && unsupportedProjects == null;
    }

    /**
     * Builds a plain count-1 stack of the docked item without its data, marked with the live
     * signal and its remaining ticks; for example, signalUntil 125 at tick 110 gives 15.
     */
    public ItemStack visual(int slot) {
        if (devices[slot].isEmpty())
            return ItemStack.EMPTY;
        ItemStack result = new ItemStack(devices[slot].getItem());
        if (level != null && signal() != 0)
            DeviceFeedback.mark(result, level, signal(), (int)(signalUntil - level.getGameTime()));
        return result;
    }

    /**
     * Accepts a single item of the slot's class only into an empty slot; split(1) moves it out of
     * the held stack, leaving that stack empty.
     */
    public boolean insert(ItemStack held, int slot) {
        if (!editable() || slot < 0 || slot >= SLOTS || slotOf(held) != slot || held.getCount() != 1
                || !devices[slot].isEmpty())
            return false;
        devices[slot] = held.split(1);
        feedback(DeviceFeedback.WHITE, "dock_insert");
        return true;
    }

    /**
     * Hands back the real stack, marked white for 12 ticks; an empty slot returns EMPTY without
     * feedback.
     */
    public ItemStack remove(int slot) {
        if (!editable() || slot < 0 || slot >= SLOTS)
            return ItemStack.EMPTY;
        ItemStack result = devices[slot];
        devices[slot] = ItemStack.EMPTY;
        if (!result.isEmpty()) {
            DeviceFeedback.mark(result,level,DeviceFeedback.WHITE,12);
            feedback(DeviceFeedback.WHITE, "dock_remove");
        }
        return result;
    }

    private void changed() {
        // sendBlockUpdated makes the server send getUpdatePacket, so clients see the new visuals
        // and signal.
        setChanged();
        if (level != null)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    /**
     * slot must be 0 to 2, since it is indexed without a range check; any IllegalArgumentException
     * raised while reading device data becomes desk_unreadable.
     */
    public Component status(int slot) {
        if (!editable())
            return message("desk_unreadable");
        ItemStack stack = devices[slot];
        if (stack.isEmpty())
            return message("desk_empty");
        try {
            if (slot == PEN)
                return Component.translatable("message.haibaras_traverse.desk_regions", PenData.references(PenData.validated(stack)).size());
            CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            // A notebook without radio data counts as zero notes rather than unreadable.
            if (slot == NOTEBOOK)
                return Component.translatable("message.haibaras_traverse.desk_notes",
                        tag.contains("haibaras_traverse_radio") ? RadioData.read(stack).notes().size() : 0);
            if (!tag.contains("haibaras_traverse_tablet"))
                return message("desk_unexplored");
            java.util.UUID id = TabletData.read(stack);
            // The tablet data is read before this check, so bad data is reported even on the
            // client; otherwise the client only reports desk_inserted, because sample counts live
            // in server data.
            if (!(level instanceof net.minecraft.server.level.ServerLevel server)) return message("desk_inserted");
            TabletWorldData maps = TabletWorldData.get(server);
            if (!maps.editable()) return message("desk_unreadable");
            return Component.translatable("message.haibaras_traverse.desk_samples", maps.sampleCount(id));
        } catch (IllegalArgumentException invalid) {
            return message("desk_unreadable");
        }
    }

    /**
     * Only pen references in the current dimension whose ID is still in the survey registry are
     * imported; if none remain, nothing is written and the tablet gets no new ID.
     */
    public Component syncRegions() {
        if (!editable() || !(level instanceof net.minecraft.server.level.ServerLevel server))
            return message("desk_unreadable");
        if (devices[PEN].isEmpty() || devices[TABLET].isEmpty())
            return message("desk_sync_missing");
        try {
            var refs = PenData.references(PenData.validated(devices[PEN]));
            SurveyWorldData registry = SurveyWorldData.get(server);
            TabletRegionData saved = TabletRegionData.get(server);
            if (!registry.editable() || !saved.editable()) return message("desk_unreadable");
            java.util.List<java.util.UUID> ids = refs.stream().filter(ref -> ref.dimension().equals(server.dimension().location().toString()))
                    .map(PenData.AreaReference::id).filter(id -> registry.get(id) != null).toList();
            if (ids.isEmpty()) return message("desk_sync_no_regions");
            java.util.UUID tablet = TabletData.ensure(devices[TABLET]);
            int total = saved.importRegions(tablet, ids);
            // TabletData.ensure may have written an ID onto the docked tablet, so the desk is
            // saved and resynced.
            changed();
            return Component.translatable("message.haibaras_traverse.desk_sync_done", total);
        } catch (IllegalArgumentException invalid) {
            return message("desk_sync_failed");
        }
    }

    private static Component message(String suffix) {
        return Component.translatable("message.haibaras_traverse." + suffix);
    }

    /**
     * Does nothing on the client or while the desk holds unreadable data, so that data is kept
     * rather than dropped.
     */
    public void spill() {
        if (level == null || level.isClientSide || !editable())
            return;
        for (int slot = 0; slot < SLOTS; slot++) {
            ItemStack stack = devices[slot];
            devices[slot] = ItemStack.EMPTY;
            if (!stack.isEmpty())
                Block.popResource(level, worldPosition, stack);
        }
        setChanged();
    }

    /**
     * Reads project IDs from the root of the item's custom data. Desk data inside the recovery
     * compound is not parsed here: it is kept as unsupported, the desk stays not editable, and
     * saveAdditional writes it back under KEY for a later loadAdditional.
     */
    public void restoreRecovery(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        readProjects(tag);
        if (tag.contains(RECOVERY, Tag.TAG_COMPOUND) && tag.getCompound(RECOVERY).contains(KEY)) {
            unsupported = tag.getCompound(RECOVERY).copy();
            changed();
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Unreadable project data is written back from the root copy exactly as it was read.
        if (unsupportedProjects != null) tag.put(PROJECTS, unsupportedProjects.get(PROJECTS).copy());
        else tag.put(PROJECTS, projectTag());
        // Unreadable desk data is kept both under KEY and as a recovery copy, and no slots are
        // serialized.
        if (unsupported != null) {
            tag.put(KEY, unsupported.get(KEY).copy());
            tag.put(RECOVERY, unsupported.copy());
            return;
        }
        CompoundTag data = new CompoundTag();
        // Schema 1 layout is {SchemaVersion:1, Slots:[{Slot:int, Item:stack}]} with empty slots
        // left out, the only shape loadAdditional accepts.
        data.putInt("SchemaVersion", 1);
        net.minecraft.nbt.ListTag slots = new net.minecraft.nbt.ListTag();
        for (int slot = 0; slot < SLOTS; slot++) {
            if (devices[slot].isEmpty())
                continue;
            CompoundTag entry = new CompoundTag();
            entry.putInt("Slot", slot);
            entry.put("Item", devices[slot].save(registries));
            slots.add(entry);
        }
        data.put("Slots", slots);
        tag.put(KEY, data);
        // EngineeringDeskItem treats an empty recovery compound as carrying no recovery data.
        tag.put(RECOVERY, new CompoundTag());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Projects are read independently of the devices, so a bad project tag does not stop
        // device loading, and the reverse also holds.
        readProjects(tag);
        // Slots and unsupported are reset so a reload never keeps stale contents.
        for (int i = 0; i < SLOTS; i++)
            devices[i] = ItemStack.EMPTY;
        unsupported = null;
        if (!tag.contains(KEY))
            return;
        CompoundTag data = tag.getCompound(KEY);
        try {
            // An extra key, a wrong type, another schema or more than three entries rejects the
            // whole tag.
            if (!tag.contains(KEY, CompoundTag.TAG_COMPOUND)
                    || !data.getAllKeys().equals(java.util.Set.of("SchemaVersion", "Slots"))
                    || !data.contains("SchemaVersion", Tag.TAG_INT)
                    || data.getInt("SchemaVersion") != 1
                    || !(data.get("Slots") instanceof net.minecraft.nbt.ListTag slots)
                    || slots.size() > SLOTS
                    || !slots.isEmpty() && slots.getElementType() != CompoundTag.TAG_COMPOUND)
                throw new IllegalArgumentException("Unsupported desk data");
            // Items are collected in a scratch array and copied in only after every entry passes,
            // so one bad entry leaves all slots empty.
            ItemStack[] loaded = {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY};
            for (int i = 0; i < slots.size(); i++) {
                CompoundTag entry = slots.getCompound(i);
                if (!entry.getAllKeys().equals(java.util.Set.of("Slot", "Item"))
                        || !entry.contains("Slot", Tag.TAG_INT)
                        || !entry.contains("Item", Tag.TAG_COMPOUND))
                    throw new IllegalArgumentException("Invalid desk slot");
                int slot = entry.getInt("Slot");
                CompoundTag item = entry.getCompound("Item");
                // Item tags may hold only id, count and components; an unparseable stack throws
                // from orElseThrow.
                if (!java.util.Set.of("id","count","components").containsAll(item.getAllKeys()))
                    throw new IllegalArgumentException("Unknown item fields");
                ItemStack stack = ItemStack.parse(registries, item).orElseThrow();
                // Each slot may appear once, holding one item of the class that slotOf assigns to
                // it.
                if (slot < 0 || slot >= SLOTS || !loaded[slot].isEmpty() || stack.getCount() != 1
                        || slotOf(stack) != slot)
                    throw new IllegalArgumentException("Invalid desk item");
                loaded[slot] = stack;
            }
            System.arraycopy(loaded, 0, devices, 0, SLOTS);
        } catch (RuntimeException invalid) {
            // Keeps the original desk tag under KEY, the same shape restoreRecovery stores.
            unsupported = new CompoundTag();
            unsupported.put(KEY, tag.get(KEY).copy());
        }
    }

    /**
     * Sends only visual stacks and the signal fields; project IDs and the real item data are left
     * out.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (int i = 0; i < SLOTS; i++) {
            ItemStack stack = visual(i);
            // Empty slots are skipped, so list positions do not match slot indices.
            if (!stack.isEmpty()) list.add(stack.save(registries));
        }
        tag.put("Visual", list); tag.putInt("Signal", signal); tag.putLong("SignalUntil", signalUntil); return tag;
    }

    /**
     * Places each stack by slotOf rather than by list position. Rebuilding it as a plain stack
     * drops the feedback mark, which visual() re-applies from the synced Signal and SignalUntil.
     */
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        signal = tag.getInt("Signal"); signalUntil = tag.getLong("SignalUntil");
        for (int i = 0; i < SLOTS; i++) devices[i] = ItemStack.EMPTY;
        net.minecraft.nbt.ListTag list = tag.getList("Visual", CompoundTag.TAG_COMPOUND);
        for (int i = 0; i < Math.min(SLOTS, list.size()); i++) {
            ItemStack stack = ItemStack.parse(registries, list.getCompound(i)).orElse(ItemStack.EMPTY); int slot = slotOf(stack);
            if (slot >= 0 && stack.getCount()==1) devices[slot] = new ItemStack(stack.getItem());
        } }
    /**
     * Block entity data packets are applied through handleUpdateTag.
     */
    @Override public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) { handleUpdateTag(packet.getTag(), registries); }
    /**
     * create(this) builds the packet from getUpdateTag.
     */
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); } }
