/*
 * Runs the engineering screen for either a placed desk or a handheld map tablet as a slotless
 * container menu driven by numbered request and page packets. openDesk and openTablet build an
 * Opening; open writes it to the buffer, and the buffer constructor reads it back in the same
 * order, so server and client menus share the session, hand and tablet identity. On the server,
 * handle checks each Request, throttles it per game tick, changes the draft project and answers
 * through send with a Page tag holding the message, project tabs, project data and a terrain
 * window. On the client, expect and accept apply only the newest Page in range, updating
 * clientPage and mapCache and bumping responseVersion.
 */
package ai.ralbevik.measurement.platform;

import ai.ralbevik.measurement.MeasurementMod;
import ai.ralbevik.measurement.core.EngineeringProjects;
import ai.ralbevik.measurement.core.ExploredMap;
import ai.ralbevik.measurement.core.RadioNotes;
import ai.ralbevik.measurement.core.SurveyData;
import ai.ralbevik.measurement.core.TabletMaps;
import ai.ralbevik.measurement.core.TerrainWindow;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.LoggerFactory;

/**
 * No item slots are added, so nothing moves through vanilla slot sync; all screen state travels in
 * the custom Page payload that send builds.
 */
public final class EngineeringMenu extends AbstractContainerMenu {
    private final Player owner;
    private final BlockPos origin;
    private final ResourceLocation dimension;
    private final UUID session;
    private final UUID tabletId;
    private final InteractionHand hand;
    /**
     * True for tablet openings and false for desk openings; it picks the rules used in available,
     * canEdit, stillValid and send.
     */
    private final boolean portable;
    /**
     * False when the tablet identity could not be read or created; such a menu lists no projects
     * and every action answers read_only.
     */
    private final boolean readable;
    /**
     * stillValid compares this with the stack now in hand by reference, so swapping or replacing
     * the held stack closes the menu.
     */
    private final ItemStack openingStack;
    /**
     * Captured once at construction and null for tablets or when no desk entity stands at origin;
     * later checks compare it by reference, so a replaced desk entity invalidates the menu.
     */
    private final EngineeringDeskBlockEntity openingDesk;
    /**
     * Working copy of the selected project; dirty is true while it holds changes that saveProject
     * has not stored.
     */
    private EngineeringProjects.Project draft;
    private boolean dirty;
    /**
     * Server-side: highest request serial handled so far; starting at -1 lets serial 0 through.
     */
    private int lastSerial = -1;
    /**
     * Client-side: expected is the highest serial requested and response the serial of the last
     * page applied.
     */
    private int expected = -1;
    private int response = -1;
    /**
     * Game ticks of the last accepted view and non-view action; Long.MIN_VALUE means none has
     * happened yet.
     */
    private long lastView = Long.MIN_VALUE;
    private long lastAction = Long.MIN_VALUE;
    /**
     * Incremented on every accepted page, including Retry pages, so the screen can notice a reply
     * even when its content is unchanged.
     */
    private long responseVersion;
    private int actionsThisTick;
    public final ExploredMap mapCache = new ExploredMap();
    /**
     * Per-menu state used by send to hand out the terrain window batch by batch across successive
     * pages.
     */
    private final TerrainWindow.Sender mapSender = new TerrainWindow.Sender();
    private CompoundTag clientPage = new CompoundTag();

    /**
     * Only the server side preselects a project; the client menu keeps draft null and learns the
     * project from pages.
     */
    private EngineeringMenu(int id, Player player, Opening opening) {
        super(MeasurementMod.ENGINEERING_MENU.get(), id);
        owner = player;
        origin = opening.pos();
        dimension = opening.dimension();
        session = opening.session();
        portable = opening.portable();
        hand = opening.hand();
        tabletId = opening.tablet();
        readable = opening.readable();
        openingStack = player.getItemInHand(hand);
        openingDesk = !portable && player.level().getBlockEntity(origin) instanceof EngineeringDeskBlockEntity desk
            ? desk : null;
        if (player instanceof ServerPlayer p) {
            List<EngineeringProjects.Project> projects = available(p);
            // The last entry of available is chosen, e.g. with three projects listed the one at
            // index 2 becomes the draft.
            if (!projects.isEmpty()) draft = projects.get(projects.size() - 1);
        }
    }

    /**
     * Fields are read in exactly the order open writes them, so a change to one side must be
     * mirrored on the other.
     */
    public EngineeringMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv.player, new Opening(buf.readBlockPos(), buf.readResourceLocation(), buf.readUUID(),
            buf.readBoolean(), buf.readEnum(InteractionHand.class), buf.readUUID(), buf.readBoolean()));
    }

    /**
     * The provider builds the server menu from the same Opening that the buffer writer sends, and
     * the title key depends on whether a tablet opened it.
     */
    private static void open(ServerPlayer p, Opening opening) {
        p.openMenu(new SimpleMenuProvider((id, inv, who) -> new EngineeringMenu(id, p, opening),
            Component.translatable("screen.haibaras_traverse."
                + (opening.portable() ? "tablet_title" : "engineering_title"))), buf -> {
            buf.writeBlockPos(opening.pos());
            buf.writeResourceLocation(opening.dimension());
            buf.writeUUID(opening.session());
            buf.writeBoolean(opening.portable());
            buf.writeEnum(opening.hand());
            buf.writeUUID(opening.tablet());
            buf.writeBoolean(opening.readable());
        });
    }

    /**
     * Each opening gets a fresh random session, so pages and requests from an earlier screen never
     * match this one.
     */
    public static void openDesk(ServerPlayer p, EngineeringDeskBlockEntity desk) {
        open(p, new Opening(desk.getBlockPos(), p.level().dimension().location(), UUID.randomUUID(),
            false, InteractionHand.MAIN_HAND, EngineeringNetworking.NONE, true));
    }

    /**
     * If TabletData.ensure throws IllegalArgumentException the id stays NONE and the menu opens
     * unreadable instead of failing.
     */
    public static void openTablet(ServerPlayer p, InteractionHand hand) {
        UUID id = EngineeringNetworking.NONE;
        boolean valid = true;
        try {
            id = TabletData.ensure(p.getItemInHand(hand));
        } catch (IllegalArgumentException invalid) {
            valid = false;
        }
        // Direct mutation of the held stack has no neighbor update, so make the
        // player-inventory authority resynchronize identity before opening UI.
        p.getInventory().setChanged();
        p.inventoryMenu.broadcastChanges();
        // The player's current block position serves as origin; an immutable copy keeps it from
        // changing later.
        open(p, new Opening(p.blockPosition().immutable(), p.level().dimension().location(),
            UUID.randomUUID(), true, hand, id, valid));
    }

    public InteractionHand hand() {
        return hand;
    }

    public UUID tabletId() {
        return tabletId;
    }

    public boolean portable() {
        return portable;
    }

    public UUID session() {
        return session;
    }

    public BlockPos origin() {
        return origin;
    }

    public ResourceLocation dimension() {
        return dimension;
    }

    public long responseVersion() {
        return responseVersion;
    }

    /**
     * A copy is returned so callers cannot alter the stored page.
     */
    public CompoundTag page() {
        return clientPage.copy();
    }

    public int responseSerial() {
        return response;
    }

    /**
     * Math.max keeps expected from moving backwards when serials are reported out of order.
     */
    public void expect(int n) {
        expected = Math.max(expected, n);
    }

    /**
     * Pages for another container or session, beyond the highest expected serial, or not newer
     * than the last applied one are dropped; e.g. with expected 7 and response 5, serial 6
     * applies, then a late 5 or 6 and any 8 are ignored.
     */
    public void accept(EngineeringNetworking.Page p) {
        if (p.container() != containerId || !p.session().equals(session)
            || p.serial() > expected || p.serial() <= response) return;
        if (p.data().getBoolean("Retry")) {
            // Throttled view: advance the serial without touching the page or map cache.
            response = p.serial();
            responseVersion++;
            return;
        }
        clientPage = p.data();
        mapCache.acceptWindow(clientPage.getString("MapSource"), clientPage.getInt("Step"),
            clientPage.getIntArray("MapSamples"), clientPage.getInt("MapLow"),
            clientPage.getInt("MapHigh"));
        response = p.serial();
        responseVersion++;
    }

    /**
     * Empty when world data is not editable or the tablet is unreadable; tablets list their own
     * projects, desks look up their attached ids and drop those no longer stored, and both keep
     * only this dimension.
     */
    private List<EngineeringProjects.Project> available(ServerPlayer p) {
        EngineeringWorldData data = EngineeringWorldData.get(p.serverLevel());
        if (!data.editable()) return List.of();
        if (portable) return readable ? data.tabletProjects(tabletId).stream()
            .filter(v -> v.dimension().equals(dimension.toString())).toList() : List.of();
        if (openingDesk == null) return List.of();
        return openingDesk.projectIds().stream().map(data::project)
            .filter(Objects::nonNull)
            .filter(v -> v.dimension().equals(dimension.toString())).toList();
    }

    /**
     * Only desk openings can edit, and only when the draft is absent or owned by this player.
     */
    private boolean canEdit(ServerPlayer p) {
        return !portable && readable && openingDesk != null && openingDesk.editable()
            && EngineeringWorldData.get(p.serverLevel()).editable()
            && (draft == null || draft.owner().equals(p.getUUID()));
    }

    /**
     * Requests whose serial is not above lastSerial are dropped with no reply, which discards
     * duplicates and reordered packets.
     */
    public void handle(ServerPlayer p, EngineeringNetworking.Request r) {
        if (r.container() != containerId || !r.session().equals(session)
            || r.serial() <= lastSerial) return;
        if (!stillValid(p)) return;
        long tick = p.level().getGameTime();
        boolean view = r.action() == EngineeringNetworking.Action.VIEW;
        // A view within four ticks of the last served view gets a Retry page; e.g. last view at
        // tick 100, a view at 103 is retried and one at 104 is served.
        if (view && lastView != Long.MIN_VALUE && tick - lastView < 4) {
            // Consume the stale view instead of leaving a player permanently
            // behind or sending an uncorrelated authoritative page.
            CompoundTag t = new CompoundTag();
            t.putBoolean("Retry", true);
            PacketDistributor.sendToPlayer(p, new EngineeringNetworking.Page(
                containerId, session, r.serial(), t));
            lastSerial = r.serial();
            return;
        }
        // Non-view actions are limited to four per tick.
        if (!view && lastAction == tick && actionsThisTick >= 4) {
            send(p, r, "busy");
            lastSerial = r.serial();
            return;
        }
        if (!view) {
            // The counter resets on the first action of a new tick.
            if (lastAction != tick) actionsThisTick = 0;
            actionsThisTick++;
        }
        lastSerial = r.serial();
        if (view) lastView = tick;
        else lastAction = tick;
        // Becomes the Message of the reply; ready means no change was made.
        String result = "ready";
        try {
            EngineeringWorldData data = EngineeringWorldData.get(p.serverLevel());
            // Unreadable tablets and non-editable world data run no action at all.
            if (!data.editable() || !readable) result = "read_only";
            else {
            switch (r.action()) {
                case VIEW -> {}
                // SELECT is refused while there are unsaved changes, while RELOAD discards them.
                case SELECT, RELOAD -> {
                    if (dirty && r.action() != EngineeringNetworking.Action.RELOAD) {
                        result = "unsaved";
                        break;
                    }
                    if (r.action() == EngineeringNetworking.Action.RELOAD && draft != null
                        && draft.revision() == 0L) {
                        // A never-saved draft has no stored copy to reload; drop it.
                        draft = null;
                        dirty = false;
                        break;
                    }
                    // RELOAD fetches the current draft's id again; SELECT uses the request target,
                    // and a target of NONE with no match clears the selection.
                    UUID target = r.action() == EngineeringNetworking.Action.RELOAD && draft != null
                        ? draft.id() : r.target();
                    var selected = available(p).stream()
                        .filter(v -> v.id().equals(target)).findFirst().orElse(null);
                    if (selected == null && !target.equals(EngineeringNetworking.NONE)) {
                        result = "missing";
                        break;
                    }
                    draft = selected;
                    dirty = false;
                }
                // A new draft is only built at an editable desk with no unsaved changes and below
                // MAX_DESK_PROJECTS; with two attached projects it is named "Project 3" and stays
                // unstored until SAVE.
                case NEW -> {
                    if (portable || openingDesk == null || !openingDesk.editable()) {
                        result = "not_owner";
                        break;
                    }
                    if (dirty) {
                        result = "unsaved";
                        break;
                    }
                    if (openingDesk.projectIds().size() >= EngineeringProjects.MAX_DESK_PROJECTS) {
                        result = "capacity";
                        break;
                    }
                    draft = EngineeringProjects.empty(p.getUUID(), dimension.toString(),
                        "Project " + (openingDesk.projectIds().size() + 1));
                    dirty = true;
                    result = "new";
                }
                default -> {
                    // Every other action needs canEdit, except SYNC, which any player at an
                    // editable desk may request.
                    if (!canEdit(p) && (r.action() != EngineeringNetworking.Action.SYNC
                        || portable || openingDesk == null || !openingDesk.editable())) {
                        result = "not_owner";
                        break;
                    }
                    // IMPORT without a draft starts a new one; openingDesk is non-null here
                    // because canEdit passed.
                    if (r.action() == EngineeringNetworking.Action.IMPORT && draft == null) {
                        draft = EngineeringProjects.empty(p.getUUID(), dimension.toString(),
                            "Project " + (openingDesk.projectIds().size() + 1));
                    }
                    if (draft == null) {
                        result = "no_project";
                        break;
                    }
                    // The request must name the revision the client saw, so edits based on an
                    // older copy answer conflict.
                    if (r.revision() != draft.revision()) {
                        result = "conflict";
                        break;
                    }
                    switch (r.action()) {
                        case IMPORT -> {
                            EngineeringProjects.Project imported = importDevices(p, draft);
                            // dirty only rises when the import changed the project, and an
                            // existing dirty flag is kept.
                            dirty |= !draft.equals(imported);
                            draft = imported;
                            result = "imported";
                        }
                        case RENAME -> {
                            draft = draft.named(r.name().strip());
                            dirty = true;
                            result = "draft";
                        }
                        case EDIT -> {
                            draft = draft.styled(r.target(), new EngineeringProjects.Style(
                                r.name().strip(), r.kind().strip(), r.note().strip(),
                                r.color(), r.locked(), r.visible()));
                            dirty = true;
                            result = "draft";
                        }
                        case SAVE -> {
                            if (!openingDesk.canAttach(draft.id())) {
                                result = "capacity";
                                break;
                            }
                            // A clean draft that is already stored answers saved without writing
                            // again.
                            if (!dirty && draft.revision() > 0) {
                                result = "saved";
                                break;
                            }
                            // On success the id is attached to the desk and the stored copy is
                            // read back so the draft carries its new revision.
                            result = data.saveProject(draft, p.getUUID(), r.revision(), tick);
                            if (result.equals("saved")) {
                                openingDesk.attach(draft.id());
                                draft = data.project(draft.id());
                                dirty = false;
                            }
                        }
                        case SYNC -> {
                            // SYNC needs a clean stored draft whose revision still matches storage
                            // and a tablet in the desk's tablet slot.
                            if (dirty || draft.revision() == 0L) {
                                result = "save_first";
                                break;
                            }
                            EngineeringProjects.Project current = data.project(draft.id());
                            if (current == null || current.revision() != draft.revision()) {
                                result = "conflict";
                                break;
                            }
                            if (openingDesk.copyDevice(EngineeringDeskBlockEntity.TABLET).isEmpty()) {
                                result = "tablet_missing";
                                break;
                            }
                            result = data.sync(openingDesk.tabletForSync(), current);
                        }
                        // Actions outside the handled set throw, which the catch below turns into
                        // invalid.
                        default -> throw new IllegalArgumentException("action");
                    }
                }
            }
            }
        } catch (IllegalArgumentException invalid) {
            result = "invalid";
        } catch (UncheckedIOException storage) {
            result = "read_only";
            LoggerFactory.getLogger(EngineeringMenu.class)
                .error("Terrain I/O failed", storage);
        }
        // Desk feedback for non-view actions: red for results outside the ok set, green only for
        // imported, saved or synced; draft, new and ready give none.
        if (!view && openingDesk != null) {
            boolean ok = Set.of("imported", "saved", "synced", "draft", "new", "ready")
                .contains(result);
            if (!ok) openingDesk.feedback(DeviceFeedback.RED, "error");
            else if (Set.of("imported", "saved", "synced").contains(result))
                openingDesk.feedback(DeviceFeedback.GREEN, "success");
        }
        // Every handled request ends with one reply carrying its own serial.
        send(p, r, result);
    }

    /**
     * Reads copies of the desk's tablet, notebook and pen slots and needs at least one of them to
     * be filled.
     */
    private EngineeringProjects.Project importDevices(ServerPlayer p,
        EngineeringProjects.Project base) {
        ItemStack tablet = openingDesk.copyDevice(EngineeringDeskBlockEntity.TABLET);
        ItemStack radio = openingDesk.copyDevice(EngineeringDeskBlockEntity.NOTEBOOK);
        ItemStack pen = openingDesk.copyDevice(EngineeringDeskBlockEntity.PEN);
        if (tablet.isEmpty() && radio.isEmpty() && pen.isEmpty())
            throw new IllegalArgumentException("no devices");
        Map<Long, TabletMaps.Sample> terrain = Map.of();
        List<SurveyData.Area> areas = new ArrayList<>();
        List<RadioNotes.Entry> notes = List.of();
        if (!tablet.isEmpty()) {
            CompoundTag custom = tablet.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            // Terrain is only taken from a tablet whose custom data carries the tablet key.
            if (custom.contains("haibaras_traverse_tablet"))
                terrain = TabletWorldData.get(p.serverLevel()).snapshot(TabletData.read(tablet));
        }
        if (!pen.isEmpty()) {
            SurveyWorldData registry = SurveyWorldData.get(p.serverLevel());
            if (!registry.editable()) throw new IllegalArgumentException("regions read only");
            // Pen references outside this dimension are skipped, but a referenced region missing
            // from the registry aborts the whole import as invalid.
            for (PenData.AreaReference ref : PenData.references(PenData.validated(pen)))
                if (ref.dimension().equals(dimension.toString())) {
                    SurveyWorldData.Entry entry = registry.get(ref.id());
                    if (entry == null) throw new IllegalArgumentException("region missing");
                    areas.add(entry.area());
                }
        }
        // Notes are only read from a notebook carrying the radio key and are filtered by the
        // dimension of their capture.
        if (!radio.isEmpty() && radio.getOrDefault(DataComponents.CUSTOM_DATA,
            CustomData.EMPTY).copyTag().contains("haibaras_traverse_radio"))
            notes = RadioData.read(radio).notes().stream()
                .filter(n -> n.capture().dimension().equals(dimension.toString())).toList();
        return EngineeringProjects.merge(base, terrain, areas, notes);
    }

    /**
     * Builds and sends the Page tag for a request, echoing its serial so the client's accept can
     * correlate it.
     */
    private void send(ServerPlayer p, EngineeringNetworking.Request r, String message) {
        EngineeringWorldData data = EngineeringWorldData.get(p.serverLevel());
        CompoundTag t = new CompoundTag();
        t.putString("Message", message);
        t.putBoolean("Dirty", dirty);
        // Editable mirrors canEdit, so the screen and the server apply the same ownership rule.
        t.putBoolean("Editable", canEdit(p));
        t.putBoolean("Readable", readable && data.editable());
        ListTag tabs = new ListTag();
        for (EngineeringProjects.Project v : available(p)) {
            CompoundTag tab = new CompoundTag();
            tab.putUUID("Id", v.id());
            tab.putString("Name", v.name());
            tabs.add(tab);
        }
        t.put("Tabs", tabs);
        if (draft != null) t.put("Project", ProjectNbt.write(draft, false));
        else if (portable && readable) {
            // Without a project, show regions previously imported to this tablet
            // as a read-only legacy project.
            List<SurveyData.Area> old = TabletRegionData.get(p.serverLevel())
                .importedAreas(tabletId, SurveyWorldData.get(p.serverLevel()),
                    dimension.toString());
            if (!old.isEmpty()) {
                EngineeringProjects.Project legacy = new EngineeringProjects.Project(tabletId,
                    EngineeringNetworking.NONE, dimension.toString(), "Legacy regions", 0L, 0L,
                    Map.of(), List.of(), List.of(), List.of());
                legacy = EngineeringProjects.merge(legacy, Map.of(), old, List.of());
                t.put("LegacyProject", ProjectNbt.write(legacy, false));
            }
        }
        // The requested viewport and step are echoed so the client can match the map window to its
        // view.
        t.putInt("X", r.x());
        t.putInt("Z", r.z());
        t.putInt("Step", r.step());
        // Bit i is set when desk slot i holds a device; e.g. slots 0 and 2 filled give 5, and
        // tablets always report 0.
        int devices = 0;
        if (!portable && openingDesk != null) for (int i = 0; i < EngineeringDeskBlockEntity.SLOTS; i++)
            if (!openingDesk.copyDevice(i).isEmpty()) devices |= 1 << i;
        t.putInt("Devices", devices);
        Map<Long, TabletMaps.Sample> terrain = draft == null ? Map.of() : draft.terrain();
        TabletWorldData tablets = TabletWorldData.get(p.serverLevel());
        // The same string is sent as MapSource and passed to mapSender.next, pairing tablet id
        // with project id or "none".
        String source = tabletId + ":" + (draft == null ? "none" : draft.id().toString());
        try {
            // Explored terrain is only read for a readable tablet whose tablet data is editable.
            Map<Long, TabletMaps.Sample> explored = portable && readable && tablets.editable()
                ? tablets.known(tabletId) : Map.of();
            TerrainWindow.Sender.Batch batch = mapSender.next(source, terrain, explored,
                r.x(), r.z(), r.step());
            t.putString("MapSource", source);
            t.putIntArray("MapSamples", batch.rows());
            t.putBoolean("MapComplete", batch.complete());
            t.putInt("MapLow", batch.low());
            t.putInt("MapHigh", batch.high());
            // Tablets report the larger of project and explored sample counts; desks report only
            // the project's.
            t.putInt("MapKnown", portable ? Math.max(terrain.size(), explored.size())
                : terrain.size());
            t.putBoolean("MapFull", portable && tablets.full(tabletId));
            // Bounds cover explored terrain when there is no draft, otherwise the project's
            // terrain.
            t.putIntArray("TerrainBounds", ExploredMap.bounds(
                draft == null ? explored : terrain));
            // Non-editable tablet data overrides Readable and Message even after an action
            // succeeded.
            if (portable && !tablets.editable()) {
                t.putBoolean("Readable", false);
                t.putString("Message", "read_only");
            }
        } catch (RuntimeException storage) {
            // A malformed or unreadable sidecar must not break the only UI
            // needed to inspect or save the current document.
            LoggerFactory.getLogger(EngineeringMenu.class)
                .error("Map viewport could not be read", storage);
            // The fallback page still names the source, sends no samples and marks the window
            // complete.
            t.putString("MapSource", source);
            t.putIntArray("MapSamples", new int[0]);
            t.putBoolean("MapComplete", true);
            t.putBoolean("Readable", false);
            t.putString("Message", "read_only");
        }
        PacketDistributor.sendToPlayer(p, new EngineeringNetworking.Page(
            containerId, session, r.serial(), t));
    }

    /**
     * Needs the same live, non-spectating player object in the opening dimension; tablets also
     * need the same stack in the same hand, desks the same entity still returned by accessible.
     */
    public boolean stillValid(Player p) {
        if (p != owner || !p.isAlive() || p.isSpectator()
            || !p.level().dimension().location().equals(dimension)) return false;
        if (portable) {
            ItemStack now = p.getItemInHand(hand);
            if (now != openingStack || !(now.getItem() instanceof MapTabletItem)) return false;
            // A menu opened without a readable identity stays open; otherwise the
            // held tablet must still read back the same identity.
            if (!readable) return true;
            try {
                return TabletData.read(now).equals(tabletId);
            } catch (IllegalArgumentException bad) {
                return false;
            }
        }
        if (p.level().isClientSide) return true;
        return openingDesk != null && p.level().getBlockEntity(origin) == openingDesk
            && EngineeringDeskBlock.accessible(p.level(), origin,
                p.level().getBlockState(origin), p) == openingDesk;
    }

    /**
     * With no slots there is nothing to move, so shift-clicks do nothing.
     */
    @Override
    public ItemStack quickMoveStack(Player p, int index) {
        return ItemStack.EMPTY;
    }

    /**
     * Everything the client menu needs at opening, written and read field by field in a fixed
     * order.
     */
    private record Opening(BlockPos pos, ResourceLocation dimension, UUID session,
        boolean portable, InteractionHand hand, UUID tablet, boolean readable) {}
}
