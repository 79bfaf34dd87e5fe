/*
 * Shows one saved region per page from the list of area references stored on a survey pen, and
 * applies metadata edits to that region. On the server, open reads the pen, builds an immutable
 * Snapshot of the selected page, and writes the same fields into a buffer that the client
 * constructor decodes into the public fields a screen can read. Each client action comes back
 * through act. act first rechecks the holding player and that the pen still carries the id,
 * revision and reference list captured in the snapshot. Paging, refreshing and updating then
 * reopen the menu, which builds a fresh snapshot.
 */
package ai.ralbevik.measurement.platform;

import ai.ralbevik.measurement.MeasurementMod;
import ai.ralbevik.measurement.core.MarkerNames;
import ai.ralbevik.measurement.core.SurveyData;
import ai.ralbevik.measurement.core.SurveySelection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Server-authoritative archive access. Every action is checked against the
 * pen's id, revision and area references before it runs.
 */
public final class RegionArchiveMenu extends AbstractContainerMenu {
    /**
     * Null in the client copy of the menu, which makes stillValid return true there; on the server
     * this is the only player allowed to use the menu.
     */
    private final ServerPlayer editor;
    private final ServerLevel openingLevel;
    /**
     * The exact stack object held when the menu opened; stillValid compares by identity, so moving
     * or replacing the pen ends the session even if an equal pen is held.
     */
    private final ItemStack pen;
    private final InteractionHand hand;
    /**
     * Pen references as read at opening, and empty on the client. sameSession compares them by
     * equality with the pen's current list, so any added, removed or reordered area makes later
     * actions stale.
     */
    private final List<PenData.AreaReference> references;

    public final UUID penId;
    public final long penRevision;
    public final int page;
    /**
     * On the server this is the reference count; on the client it is the count sent in the buffer,
     * because the client holds no references.
     */
    public final int total;
    /**
     * One of empty, unavailable, missing, readonly or ready, saying why view is or is not present;
     * it is sent with a 16-character limit.
     */
    public final String status;
    /**
     * Null unless the status was ready on the server, or unless the buffer flagged a view on the
     * client.
     */
    public final RegionView view;

    public record RegionView(SurveyData.Area area, List<BlockPos> stakes, long savedAt, boolean editable) {
        public RegionView {
            // Copied into an unmodifiable list so later changes to the caller's list cannot reach
            // the view.
            stakes = List.copyOf(stakes);
        }
    }

    /**
     * Holds everything open needs both to build the server menu and to write the client buffer,
     * computed once so both sides see the same data.
     */
    private record Snapshot(UUID penId, long penRevision, List<PenData.AreaReference> references, int page,
                            String status, RegionView view) {
        private Snapshot {
            // Copied so the list kept in the menu, which sameSession compares against later, stays
            // fixed from opening onward.
            references = List.copyOf(references);
        }
    }

    /**
     * Server constructor, called from the menu provider in open with a snapshot that is already
     * built.
     */
    private RegionArchiveMenu(int id, ServerPlayer player, InteractionHand hand, Snapshot snapshot) {
        super(MeasurementMod.REGION_ARCHIVE_MENU.get(), id);
        this.editor = player;
        this.openingLevel = player.serverLevel();
        this.pen = player.getItemInHand(hand);
        this.hand = hand;
        this.references = snapshot.references();
        this.penId = snapshot.penId();
        this.penRevision = snapshot.penRevision();
        this.page = snapshot.page();
        this.total = references.size();
        this.status = snapshot.status();
        this.view = snapshot.view();
    }

    /**
     * Client constructor; it reads fields in exactly the order open writes them, so the two must
     * always be changed together.
     */
    public RegionArchiveMenu(int id, Inventory ignoredInventory, RegistryFriendlyByteBuf buffer) {
        super(MeasurementMod.REGION_ARCHIVE_MENU.get(), id);
        this.editor = null;
        this.openingLevel = null;
        this.pen = ItemStack.EMPTY;
        this.hand = InteractionHand.MAIN_HAND;
        this.references = List.of();
        this.penId = buffer.readUUID();
        this.penRevision = buffer.readLong();
        this.page = buffer.readVarInt();
        this.total = buffer.readVarInt();
        // Rejects counts above 64 and pages outside the list; an empty list allows only page 0,
        // because max(1, 0) is 1. With a total of 3, pages 0 to 2 pass.
        if (total < 0 || total > 64 || page < 0 || page >= Math.max(1, total)) {
            throw new IllegalArgumentException("archive page bounds");
        }
        this.status = buffer.readUtf(16);
        // A false flag means the server had no ready view, so the area fields are absent from the
        // buffer.
        if (!buffer.readBoolean()) {
            this.view = null;
            return;
        }
        UUID areaId = buffer.readUUID();
        UUID owner = buffer.readUUID();
        String dimension = buffer.readUtf(256);
        long revision = buffer.readLong();
        String name = buffer.readUtf(MarkerNames.MAX_LENGTH);
        String type = buffer.readUtf(MarkerNames.MAX_LENGTH);
        // valueOf throws IllegalArgumentException for a name that is not a Policy constant.
        SurveyData.Policy policy = SurveyData.Policy.valueOf(buffer.readUtf(16));
        boolean tunnel = buffer.readBoolean();
        boolean viaduct = buffer.readBoolean();
        long savedAt = buffer.readLong();
        boolean editable = buffer.readBoolean();
        int stakeCount = buffer.readVarInt();
        // A boundary needs at least three stakes.
        if (stakeCount < 3 || stakeCount > SurveySelection.MAX_STAKES) {
            throw new IllegalArgumentException("archive vertex count");
        }
        List<BlockPos> stakes = new ArrayList<>();
        for (int index = 0; index < stakeCount; index++) stakes.add(buffer.readBlockPos());
        // The boundary keeps only each stake's X and Z and drops the height; a stake at (10, 64,
        // -3) becomes Point(10, -3).
        List<SurveyData.Point> boundary = stakes.stream()
                .map(stake -> new SurveyData.Point(stake.getX(), stake.getZ())).toList();
        this.view = new RegionView(new SurveyData.Area(areaId, owner, dimension, revision, name, type, policy,
                tunnel, viaduct, boundary), stakes, savedAt, editable);
    }

    /**
     * Opens or reopens the archive at requestedPage. act also uses this for paging and refreshing,
     * which replaces the open menu with a new one holding a fresh snapshot. Non-pen items and
     * spectators are ignored without a message.
     */
    public static void open(ServerPlayer player, InteractionHand hand, int requestedPage) {
        ItemStack candidate = player.getItemInHand(hand);
        if (!(candidate.getItem() instanceof SurveyPenItem) || player.isSpectator()) return;
        try {
            // Gives the pen an id before snapshot reads PenId.
            PenData.ensureId(candidate);
            Snapshot snapshot = snapshot(player, candidate, requestedPage);
            player.openMenu(new SimpleMenuProvider((id, inventory, clicker) ->
                            new RegionArchiveMenu(id, player, hand, snapshot),
                    Component.translatable("screen.haibaras_traverse.archive_title")), buffer -> {
                // The field order here must match the client constructor.
                buffer.writeUUID(snapshot.penId());
                buffer.writeLong(snapshot.penRevision());
                buffer.writeVarInt(snapshot.page());
                buffer.writeVarInt(snapshot.references().size());
                buffer.writeUtf(snapshot.status(), 16);
                RegionView view = snapshot.view();
                buffer.writeBoolean(view != null);
                if (view != null) {
                    SurveyData.Area area = view.area();
                    buffer.writeUUID(area.id());
                    buffer.writeUUID(area.owner());
                    buffer.writeUtf(area.dimension(), 256);
                    buffer.writeLong(area.revision());
                    buffer.writeUtf(area.name(), MarkerNames.MAX_LENGTH);
                    buffer.writeUtf(area.type(), MarkerNames.MAX_LENGTH);
                    buffer.writeUtf(area.policy().name(), 16);
                    buffer.writeBoolean(area.allowTunnel());
                    buffer.writeBoolean(area.allowViaduct());
                    buffer.writeLong(view.savedAt());
                    buffer.writeBoolean(view.editable());
                    buffer.writeVarInt(view.stakes().size());
                    for (BlockPos stake : view.stakes()) buffer.writeBlockPos(stake);
                }
            });
        } catch (IllegalArgumentException invalid) {
            // An IllegalArgumentException raised while preparing the pen or building the snapshot
            // ends with a message and a closed container, and no menu is opened.
            player.displayClientMessage(Component.translatable("message.haibaras_traverse.pen_invalid_data"), false);
            player.closeContainer();
        }
    }

    /**
     * Reads the pen's references, clamps the page, and looks up the referenced area in the storage
     * of its own dimension.
     */
    private static Snapshot snapshot(ServerPlayer player, ItemStack pen, int requestedPage) {
        CompoundTag data = PenData.read(pen);
        List<PenData.AreaReference> refs = PenData.references(data);
        // Clamps the page into range: with 3 references, page 5 becomes 2 and page -1 becomes 0;
        // with none, min gives -1 and max lifts it to 0.
        int current = Math.max(0, Math.min(requestedPage, refs.size() - 1));
        String status = "empty";
        RegionView view = null;
        if (!refs.isEmpty()) {
            PenData.AreaReference reference = refs.get(current);
            ServerLevel level = resolveLevel(player, reference.dimension());
            // The status narrows step by step. It is unavailable if the dimension cannot be
            // resolved and readonly if storage there cannot be edited. It is missing if the entry
            // is absent or recorded under another dimension, and ready otherwise.
            status = "unavailable";
            if (level != null) {
                SurveyWorldData repository = SurveyWorldData.get(level);
                SurveyWorldData.Entry entry = repository.get(reference.id());
                status = repository.editable() ? "missing" : "readonly";
                if (repository.editable() && entry != null && entry.area().dimension().equals(reference.dimension())) {
                    status = "ready";
                    // Editing needs both the player's build permission and the area's edit rule
                    // for this player.
                    view = new RegionView(entry.area(), entry.stakes(), entry.savedAt(),
                            player.mayBuild() && SurveyData.canEdit(entry.area(), player.getUUID()));
                }
            }
        }
        // The pen id and revision come from the same tag as the references, so the snapshot is
        // consistent.
        return new Snapshot(data.getUUID("PenId"), data.getLong("Revision"), refs, current, status, view);
    }

    /**
     * Returns null for a string that is not a valid resource location or when there is no server;
     * otherwise the result comes from getLevel for that dimension key.
     */
    private static ServerLevel resolveLevel(ServerPlayer player, String dimension) {
        ResourceLocation id = ResourceLocation.tryParse(dimension);
        return id == null || player.getServer() == null ? null : player.getServer().getLevel(
                ResourceKey.create(Registries.DIMENSION, id));
    }

    /**
     * The session ends when the player dies, becomes a spectator, changes level, or no longer
     * holds the same pen stack in the same hand.
     */
    @Override
    public boolean stillValid(Player player) {
        return editor == null || player == editor && player.isAlive() && !player.isSpectator()
                && editor.serverLevel() == openingLevel && player.getItemInHand(hand) == pen
                && pen.getItem() instanceof SurveyPenItem;
    }

    /**
     * No slots are added here, so shift-clicking moves nothing.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        return ItemStack.EMPTY;
    }

    /**
     * Returns true only if the request, the menu and the pen's current data all agree on the pen
     * id and revision, and the pen still lists the same references. A pen that fails validation
     * counts as a different session.
     */
    private boolean sameSession(RegionArchiveNetworking.Action request) {
        try {
            CompoundTag data = PenData.validated(pen);
            return data.hasUUID("PenId") && request.penId().equals(penId)
                    && data.getUUID("PenId").equals(penId)
                    && request.penRevision() == penRevision
                    && data.getLong("Revision") == penRevision
                    && PenData.references(data).equals(references);
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    /**
     * Every action is rejected as stale, and the menu closed, unless the player and pen still
     * match. Unknown action codes do nothing.
     */
    public void act(ServerPlayer player, RegionArchiveNetworking.Action request) {
        if (!stillValid(player) || !sameSession(request)) {
            report(player, "stale");
            player.closeContainer();
            return;
        }
        switch (request.action()) {
            // Reopening lets snapshot clamp the page, so paging past either end stays on the first
            // or last area.
            case RegionArchiveNetworking.PREVIOUS -> open(player, hand, page - 1);
            case RegionArchiveNetworking.NEXT -> open(player, hand, page + 1);
            case RegionArchiveNetworking.REFRESH -> open(player, hand, page);
            case RegionArchiveNetworking.UPDATE -> {
                update(player, request);
                // Reopens even after a failed update, so the screen shows the stored revision and
                // status.
                open(player, hand, page);
            }
            case RegionArchiveNetworking.RETURN_TO_SURVEY -> SurveyPenItem.openSurvey(player, hand);
            default -> {
            }
        }
    }

    private void update(ServerPlayer player, RegionArchiveNetworking.Action request) {
        // These guards are rechecked on the server because the request carries its own fields.
        // view is null unless the area was ready when the menu opened.
        if (view == null || references.isEmpty()) {
            report(player, "missing");
            return;
        }
        if (!player.mayBuild()) {
            report(player, "not_owner");
            return;
        }
        // page is a valid index here because view is only set for a non-empty list with a clamped
        // page.
        PenData.AreaReference reference = references.get(page);
        // The client must send the revision it was shown; an edit since then counts as a conflict.
        if (request.areaRevision() != view.area().revision()) {
            report(player, "conflict");
            return;
        }
        ServerLevel level = resolveLevel(player, reference.dimension());
        if (level == null) {
            report(player, "unavailable");
            return;
        }
        SurveyWorldData repository = SurveyWorldData.get(level);
        SurveyWorldData.Entry entry = repository.get(reference.id());
        // An entry recorded under another dimension is treated as missing; a null entry is still
        // passed on to updateMetadata.
        if (entry != null && !entry.area().dimension().equals(reference.dimension())) {
            report(player, "missing");
            return;
        }
        try {
            // The player id and expected revision go to the repository as well, and the result
            // constant, lower-cased, selects the message key.
            SurveyWorldData.UpdateResult result = repository.updateMetadata(reference.id(), player.getUUID(),
                    request.areaRevision(), request.name(), request.regionType(),
                    SurveyData.Policy.valueOf(request.policy()), request.tunnel(), request.viaduct());
            report(player, result.name().toLowerCase(Locale.ROOT));
        } catch (IllegalArgumentException invalid) {
            // An unknown policy name, or a rejection thrown by the repository, is reported as
            // invalid.
            report(player, "invalid");
        }
    }

    private static void report(ServerPlayer player, String status) {
        // The status becomes a suffix of the translation key; for example, stale shows
        // message.haibaras_traverse.archive_stale.
        player.displayClientMessage(Component.translatable("message.haibaras_traverse.archive_" + status), false);
    }
}
