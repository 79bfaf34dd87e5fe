/*
 * Holds the stakes of a survey in progress on a pen and turns a closed survey into a stored area.
 * On the server the menu copies the pen's id, revision, points and closed flag at opening, and
 * writeOpening sends the same values, read fresh from the pen, to the client constructor. Client
 * actions arrive at act, which checks the player and pen against that copy, then undoes or clears
 * points, opens the archive, or saves. Saving removes the stakes from the world, records or reuses
 * an area in the level's storage, links it on the pen and increments the pen revision, so menus
 * opened earlier for that pen become stale.
 */
package ai.ralbevik.measurement.platform;

import ai.ralbevik.measurement.MeasurementMod;
import ai.ralbevik.measurement.core.Geometry;
import ai.ralbevik.measurement.core.MarkerNames;
import ai.ralbevik.measurement.core.SurveyData;
import ai.ralbevik.measurement.core.SurveySelection;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LevelEvent;

/**
 * Server-authoritative state for an in-progress survey. Actions are rejected
 * and the menu closed when the pen's id or revision no longer matches.
 */
public final class SurveyMenu extends AbstractContainerMenu {
    /**
     * Null in the client copy of the menu, where stillValid then returns true.
     */
    private final ServerPlayer editor;
    /**
     * The exact stack held at opening; stillValid compares it by identity.
     */
    private final ItemStack pen;
    private final InteractionHand hand;
    private final ServerLevel openingLevel;

    public final UUID penId;
    /**
     * The pen revision at opening; act refuses any request whose revision differs from this or
     * from the pen's current revision.
     */
    public final long revision;
    public final List<BlockPos> points;
    public final String dimension;
    /**
     * Whether the stake loop is closed; save refuses to run otherwise.
     */
    public final boolean closed;
    public final String lastRegionName;

    /**
     * Server constructor: every value comes from one read of the pen held in hand.
     */
    public SurveyMenu(int id, ServerPlayer player, InteractionHand hand) {
        super(MeasurementMod.SURVEY_MENU.get(), id);
        this.editor = player;
        this.hand = hand;
        this.pen = player.getItemInHand(hand);
        this.openingLevel = player.serverLevel();
        var data = PenData.read(pen);
        this.penId = data.getUUID("PenId");
        this.revision = data.getLong("Revision");
        this.closed = data.getBoolean("Closed");
        this.points = PenData.points(data);
        this.dimension = data.getString("Dimension");
        this.lastRegionName = lastRegionName(player, data);
    }

    /**
     * Client constructor; it reads in exactly the order writeOpening writes.
     */
    public SurveyMenu(int id, Inventory ignoredInventory, RegistryFriendlyByteBuf buffer) {
        super(MeasurementMod.SURVEY_MENU.get(), id);
        this.editor = null;
        this.pen = ItemStack.EMPTY;
        this.hand = InteractionHand.MAIN_HAND;
        this.openingLevel = null;
        this.penId = buffer.readUUID();
        this.revision = buffer.readLong();
        this.closed = buffer.readBoolean();
        this.dimension = buffer.readUtf(256);
        int count = buffer.readVarInt();
        // Zero is allowed here because a survey may not have any stakes yet.
        if (count < 0 || count > SurveySelection.MAX_STAKES) throw new IllegalArgumentException("vertex count");
        List<BlockPos> decoded = new ArrayList<>();
        for (int index = 0; index < count; index++) decoded.add(buffer.readBlockPos());
        this.points = List.copyOf(decoded);
        // The limit of 128 matches the one writeOpening uses.
        this.lastRegionName = buffer.readUtf(128);
    }

    /**
     * Builds the client's opening data from a new read of the pen in hand, not from a menu
     * instance.
     */
    public static void writeOpening(RegistryFriendlyByteBuf buffer, ServerPlayer player, InteractionHand hand) {
        CompoundTag data = PenData.read(player.getItemInHand(hand));
        List<BlockPos> points = PenData.points(data);
        buffer.writeUUID(data.getUUID("PenId"));
        buffer.writeLong(data.getLong("Revision"));
        buffer.writeBoolean(data.getBoolean("Closed"));
        buffer.writeUtf(data.getString("Dimension"), 256);
        buffer.writeVarInt(points.size());
        for (BlockPos point : points) buffer.writeBlockPos(point);
        buffer.writeUtf(lastRegionName(player, data), 128);
    }

    /**
     * Returns an empty string when the pen has no LastArea id. If the last area is in the player's
     * current dimension and still stored, its live name is used; otherwise the name kept on the
     * pen is used.
     */
    private static String lastRegionName(ServerPlayer player, CompoundTag data) {
        if (!data.hasUUID("LastArea")) return "";
        String name = data.getString("LastName");
        if (data.getString("LastDimension").equals(player.level().dimension().location().toString())) {
            SurveyWorldData.Entry entry = SurveyWorldData.get(player.serverLevel()).get(data.getUUID("LastArea"));
            if (entry != null) name = entry.area().name();
        }
        // Trimmed to MarkerNames.MAX_LENGTH so a long stored name never exceeds that limit.
        return name.length() > MarkerNames.MAX_LENGTH ? name.substring(0, MarkerNames.MAX_LENGTH) : name;
    }

    @Override public boolean stillValid(Player player) {
        return editor == null || player == editor && player.isAlive() && player.getItemInHand(hand) == pen
                && editor.serverLevel() == openingLevel && pen.getItem() instanceof SurveyPenItem && !player.isSpectator();
    }

    @Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }

    /**
     * Both the menu's copy and the pen's current tag must match the requested id and revision; a
     * pen that fails validation never matches.
     */
    private boolean sameSession(UUID requestedPenId, long requestedRevision) {
        try {
            var data = PenData.validated(pen);
            return penId.equals(requestedPenId)
                    && revision == requestedRevision
                    && data.hasUUID("PenId")
                    && data.getUUID("PenId").equals(requestedPenId)
                    && data.getLong("Revision") == requestedRevision;
        } catch (IllegalArgumentException invalid) { return false; }
    }

    public void act(ServerPlayer player, SurveyNetworking.Action action) {
        if (!stillValid(player) || !sameSession(action.penId(), action.revision())) {
            report(player, "stale");
            player.closeContainer();
            return;
        }
        // Action 3 opens the archive at its first page and, unlike the edits below, does not need
        // build permission.
        if (action.action() == 3) {
            RegionArchiveMenu.open(player, hand, 0);
            return;
        }
        // A player without build permission gets the same stale result as an outdated request.
        if (!player.mayBuild()) {
            report(player, "stale");
            player.closeContainer();
            return;
        }
        // Action 1 drops the last stake and action 2 drops all of them. Both start from the points
        // captured at opening and keep the opening dimension.
        if (action.action() == 1 || action.action() == 2) {
            ArrayList<BlockPos> updated = new ArrayList<>(points);
            if (action.action() == 1 && !updated.isEmpty()) updated.remove(updated.size() - 1);
            if (action.action() == 2) updated.clear();
            PenData.setPoints(pen, updated, dimension);
            report(player, action.action() == 1 ? "undo" : "cleared");
            player.closeContainer();
            return;
        }
        // Codes other than 0 to 3 do nothing and leave the menu open.
        if (action.action() != 0) return;
        // An IllegalArgumentException from save, such as an empty name or type, a rejected
        // boundary or an unknown policy, is reported as invalid. The menu closes either way.
        try { save(player, action); } catch (IllegalArgumentException invalid) { report(player, "invalid"); }
        player.closeContainer();
    }

    private void save(ServerPlayer player, SurveyNetworking.Action action) {
        // Only a closed loop of stakes can be saved.
        if (!closed) { report(player, "not_closed"); return; }
        String name = MarkerNames.normalize(action.name());
        String type = MarkerNames.normalize(action.regionType());
        if (name.isEmpty() || type.isEmpty()) throw new IllegalArgumentException("name and type required");
        // The survey must be saved from the dimension its stakes were placed in.
        if (!dimension.equals(player.level().dimension().location().toString())) { report(player, "dimension"); return; }
        // The area boundary uses only X and Z; the stake positions with their heights are kept
        // separately in the entry.
        List<SurveyData.Point> boundary = points.stream().map(p -> new SurveyData.Point(p.getX(), p.getZ())).toList();
        Geometry.validate(boundary);
        ServerLevel level = player.serverLevel();
        // Every stake must be loaded, still be a survey stake, be usable by the player, lie inside
        // the world border, and be within 128 blocks of the player. That last test compares the
        // squared distance to the block centre with 16384.
        for (BlockPos point : points) {
            if (!level.hasChunkAt(point) || !level.getBlockState(point).is(MeasurementMod.SURVEY_STAKE.get())
                    || !level.mayInteract(player, point) || !level.getWorldBorder().isWithinBounds(point)
                    || player.distanceToSqr(point.getX() + 0.5, point.getY() + 0.5, point.getZ() + 0.5) > 128 * 128) {
                report(player, "missing"); return;
            }
        }
        SurveyWorldData repository = SurveyWorldData.get(level);
        // Storage that cannot be edited stops the save before anything changes.
        if (!repository.editable()) { report(player, "storage"); return; }
        SurveyWorldData.Entry inherited = null;
        // Scans stored areas in order. The first one with the same boundary is reused and ends the
        // scan, while an overlapping area found before it rejects the save.
        for (SurveyWorldData.Entry entry : repository.entries()) {
            if (Geometry.sameBoundary(boundary, entry.area().boundary())) { inherited = entry; break; }
            if (Geometry.overlaps(boundary, entry.area().boundary())) { report(player, "overlap"); return; }
        }
        CompoundTag data = PenData.read(pen);
        PenData.references(data);
        var refs = data.getList("Areas", Tag.TAG_COMPOUND);
        boolean duplicate = false;
        // Sets duplicate when the pen already lists the reused area in this dimension, so no
        // second reference is added.
        if (inherited != null) for (int index = 0; index < refs.size(); index++)
            duplicate |= refs.getCompound(index).hasUUID("Id")
                    && refs.getCompound(index).getUUID("Id").equals(inherited.area().id())
                    && refs.getCompound(index).getString("Dimension").equals(dimension);
        // A pen holds at most 64 references; the limit applies only when a new reference would be
        // added.
        if (!duplicate && refs.size() >= 64) { report(player, "full"); return; }
        // Storage capacity is needed only for a new area; reusing an existing one adds nothing.
        if (inherited == null && !repository.hasCapacity()) { report(player, "storage"); return; }
        SurveyWorldData.Entry entry = inherited;
        if (entry == null) {
            SurveyData.Policy policy = SurveyData.Policy.valueOf(action.policy());
            // A new area starts at revision 1, belongs to the saving player, and takes its name,
            // type, policy and flags from the request.
            entry = new SurveyWorldData.Entry(new SurveyData.Area(UUID.randomUUID(), player.getUUID(), dimension, 1,
                    name, type, policy, action.tunnel(), action.viaduct(), boundary), points, System.currentTimeMillis());
            repository.add(entry);
        }
        // Stakes are removed one by one. If any removal fails, the ones already removed are put
        // back, a newly added entry is dropped again, and nothing is written to the pen.
        ArrayList<BlockPos> removed = new ArrayList<>();
        for (BlockPos point : points) {
            if (!level.setBlock(point, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL)) {
                for (BlockPos restored : removed) level.setBlock(restored,
                        MeasurementMod.SURVEY_STAKE.get().defaultBlockState(), Block.UPDATE_ALL);
                if (inherited == null) repository.remove(entry.area().id());
                report(player, "missing"); return;
            }
            removed.add(point);
        }
        if (!duplicate) {
            CompoundTag reference = new CompoundTag();
            reference.putUUID("Id", entry.area().id());
            reference.putString("Dimension", dimension);
            refs.add(reference);
        }
        data.put("Areas", refs);
        data.putUUID("LastArea", entry.area().id());
        data.putString("LastName", entry.area().name());
        data.putString("LastDimension", dimension);
        // The survey is reset, no longer closed and with no points, so the next survey starts
        // empty.
        data.putBoolean("Closed", false);
        for (BlockPos point : removed) level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, point,
                Block.getId(MeasurementMod.SURVEY_STAKE.get().defaultBlockState()));
        data.putLongArray("Points", new long[0]);
        // Incrementing the revision makes any menu opened at the previous revision fail
        // sameSession.
        data.putLong("Revision", revision + 1);
        PenData.write(pen, data);
        DeviceFeedback.hand(player, pen, DeviceFeedback.GREEN, "success");
        // The message says saved for a new area and inherited for a reused one, and shows the
        // area's stored name.
        player.displayClientMessage(Component.translatable("message.haibaras_traverse.survey_"
                + (inherited == null ? "saved" : "inherited"), entry.area().name()), false);
    }

    private static void report(ServerPlayer player, String key) {
        // Undo and clear are quiet. Every other key also sends red error feedback, to the
        // main-hand item if it is a pen and otherwise to the off-hand item.
        if (!key.equals("undo") && !key.equals("cleared")) DeviceFeedback.hand(player,
                player.getMainHandItem().getItem() instanceof SurveyPenItem ? player.getMainHandItem()
                        : player.getOffhandItem(), DeviceFeedback.RED, "error");
        player.displayClientMessage(Component.translatable("message.haibaras_traverse.survey_" + key), false);
    }
}
