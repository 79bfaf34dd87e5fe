/*
 * Opens a map tablet screen and keeps its displayed page in sync between server and client. `open`
 * runs on the server. It snapshots the player's position, dimension, hand, a fresh session id and
 * the tablet id into an `Opening`, then sends that snapshot to the client, which rebuilds an
 * identical menu from it. The client tags each page request with an id and registers it through
 * `expectRequest`. The server's `view` answers with a `TabletNetworking.ViewResult`, and the
 * client applies it in `accept`. Request ids only ever move forward on both sides, so throttled,
 * stale or duplicate packets are dropped.
 */
package ai.ralbevik.measurement.platform;

import ai.ralbevik.measurement.MeasurementMod;
import ai.ralbevik.measurement.core.TabletMaps;
import ai.ralbevik.measurement.core.TabletRegions;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class TabletMenu extends AbstractContainerMenu {
    /**
     * State fixed when the menu opens and shared by both sides. Each opening gets a new random
     * session, so packets carrying an earlier menu's session fail the session checks in `view` and
     * `accept`.
     */
    private record Opening(BlockPos center, ResourceLocation dimension, InteractionHand hand,
                           UUID session, UUID tabletId, boolean readable) {
    }

    /**
     * If `TabletData.ensure` rejects the held stack with `IllegalArgumentException`, a random id
     * stands in and readable is false. The menu then starts `READ_ONLY`, and `stillValid` skips
     * the id comparison.
     */
    public static void open(ServerPlayer player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        UUID id;
        boolean readable;
        try { id = TabletData.ensure(stack); readable = true; }
        catch (IllegalArgumentException unsupported) { id = UUID.randomUUID(); readable = false; }
        Opening opening = new Opening(player.blockPosition().immutable(),
                player.level().dimension().location(), hand, UUID.randomUUID(), id, readable);
        // Pushes the held stack to the client before the menu opens, so any change `ensure` made
        // to it is visible there.
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        // The menu factory ignores its own player argument and uses the captured player. The
        // extra-data writer sends the same `Opening` to the client constructor.
        player.openMenu(new SimpleMenuProvider(
                        (containerId, inventory, openingPlayer) -> new TabletMenu(containerId, player, opening),
                        Component.translatable("screen.haibaras_traverse.tablet_title")),
                encoded -> writeOpening(encoded, opening));
    }

    private final BlockPos center;
    private final ResourceLocation dimension;
    private final InteractionHand hand;
    private final Player owner;
    private final ItemStack openingStack;
    private final UUID session;
    private final UUID tabletId;
    private final boolean readableReference;
    /**
     * Server side: id of the last view request that passed the checks. -1 means none yet, so id 0
     * is accepted first.
     */
    private int lastRequest = -1;
    /**
     * Client side: highest request id the client has announced. `accept` rejects any response
     * above it.
     */
    private int expectedRequest = -1;
    /**
     * Client side: id of the last applied response. It rises strictly, so older responses arriving
     * late are ignored.
     */
    private int responseRequest = -1;
    /**
     * `Long.MIN_VALUE` means no view has been served yet, which exempts the first request from the
     * throttle.
     */
    private long lastViewTick = Long.MIN_VALUE;
    /**
     * Incremented on every accepted response, so a reader can tell a new page arrived by comparing
     * against a stored value.
     */
    private long responseVersion;
    private TabletNetworking.Status status;
    private int viewCenterX, viewCenterZ, viewStep = TabletMaps.BASE_STEP;
    private int sampleCount, knownCount;
    /**
     * Page arrays always hold `TabletMaps.CELLS` entries. The constructor fills heights with
     * `Integer.MIN_VALUE`, the marker for an unknown cell.
     */
    private int[] colors = new int[TabletMaps.CELLS];
    private int[] heights = new int[TabletMaps.CELLS];
    private byte[] flags = new byte[TabletMaps.CELLS];
    private java.util.List<TabletRegions.Region> regions = java.util.List.of();
    private TabletNetworking.RegionStatus regionStatus = TabletNetworking.RegionStatus.EMPTY;

    public java.util.List<TabletRegions.Region> regions() { return regions; }
    public TabletNetworking.RegionStatus regionStatus() { return regionStatus; }

    private TabletMenu(int id, Player player, Opening opening) {
        super(MeasurementMod.TABLET_MENU.get(), id);
        this.center = opening.center();
        this.dimension = opening.dimension();
        this.hand = opening.hand();
        this.session = opening.session();
        this.tabletId = opening.tabletId();
        this.readableReference = opening.readable();
        this.owner = player;
        // Captured by reference. `stillValid` compares identity, so any different stack object in
        // that hand invalidates the menu.
        this.openingStack = player.getItemInHand(hand);
        // Clamps the position into [-WORLD_LIMIT, WORLD_LIMIT] before aligning to `BASE_STEP`. For
        // example, an X beyond `WORLD_LIMIT` is first reduced to `WORLD_LIMIT`.
        int centeredX = TabletMaps.align(Math.max(-TabletMaps.WORLD_LIMIT, Math.min(TabletMaps.WORLD_LIMIT, center.getX())),
                TabletMaps.BASE_STEP);
        int centeredZ = TabletMaps.align(Math.max(-TabletMaps.WORLD_LIMIT, Math.min(TabletMaps.WORLD_LIMIT, center.getZ())),
                TabletMaps.BASE_STEP);
        this.viewCenterX = centeredX;
        this.viewCenterZ = centeredZ;
        this.status = readableReference ? TabletNetworking.Status.READY : TabletNetworking.Status.READ_ONLY;
        Arrays.fill(heights, Integer.MIN_VALUE);
    }

    /**
     * Client constructor. It must read fields in exactly the order `writeOpening` writes them.
     */
    public TabletMenu(int id, Inventory inventory, RegistryFriendlyByteBuf encoded) {
        this(id, inventory.player, new Opening(encoded.readBlockPos(), encoded.readResourceLocation(),
                encoded.readEnum(InteractionHand.class), encoded.readUUID(), encoded.readUUID(),
                encoded.readBoolean()));
    }
    private static void writeOpening(RegistryFriendlyByteBuf encoded, Opening opening) {
        encoded.writeBlockPos(opening.center());
        encoded.writeResourceLocation(opening.dimension());
        encoded.writeEnum(opening.hand());
        encoded.writeUUID(opening.session());
        encoded.writeUUID(opening.tabletId());
        encoded.writeBoolean(opening.readable());
    }

    public BlockPos center() { return center; }
    public ResourceLocation dimension() { return dimension; }
    public UUID session() { return session; }
    public UUID tabletId() { return tabletId; }
    public long responseVersion() { return responseVersion; }
    public int responseRequestId() { return responseRequest; }
    public TabletNetworking.Status status() { return status; }
    public int viewCenterX() { return viewCenterX; }
    public int viewCenterZ() { return viewCenterZ; }
    public int viewStep() { return viewStep; }
    public int sampleCount() { return sampleCount; }
    public int knownCount() { return knownCount; }
    /**
     * Copies are returned, so callers cannot alter the menu's page arrays.
     */
    public int[] colors() { return colors.clone(); }
    public int[] heights() { return heights.clone(); }
    public byte[] flags() { return flags.clone(); }

    /**
     * Keeps only the maximum and ignores negative ids. For example, `expectRequest(3)` then
     * `expectRequest(1)` leaves 3.
     */
    public void expectRequest(int requestId) {
        if (requestId >= 0) expectedRequest = Math.max(expectedRequest, requestId);
    }

    /**
     * Server handler for a client page request. A request is ignored unless container, session and
     * tablet match and its id is above `lastRequest`.
     */
    public void view(ServerPlayer player, TabletNetworking.ViewRequest requested) {
        if (requested.containerId() != containerId || !requested.session().equals(session)
                || !requested.tabletId().equals(tabletId) || requested.requestId() < 0
                || requested.requestId() <= lastRequest) return;
        long now = player.level().getGameTime();
        // At most one view per 5 game ticks
        if (lastViewTick != Long.MIN_VALUE && now - lastViewTick < 5L) return;
        // The throttle time and `lastRequest` advance before the view is checked, so even an
        // invalid request uses up its slot. For example, a request served at tick 100 makes one at
        // tick 104 drop and one at tick 105 proceed.
        lastViewTick = now;
        lastRequest = requested.requestId();
        boolean validView = TabletMaps.validView(requested.centerX(), requested.centerZ(), requested.step());
        TabletWorldData worldData = TabletWorldData.get(player.serverLevel());
        TabletNetworking.Status nextStatus;
        // Statuses take precedence in this order: device validity, then world or tablet read-only,
        // then view bounds, then full versus ready.
        if (!stillValid(player)) nextStatus = TabletNetworking.Status.INVALID_DEVICE;
        else if (!readableReference || !worldData.editable()) nextStatus = TabletNetworking.Status.READ_ONLY;
        else if (!validView) nextStatus = TabletNetworking.Status.INVALID_REQUEST;
        else nextStatus = worldData.full(tabletId) ? TabletNetworking.Status.FULL : TabletNetworking.Status.READY;
        // A rejected view falls back to the menu's own view fields. On the server, only `accept`
        // changes those fields, so they keep their constructor values.
        int responseCenterX = validView ? requested.centerX() : viewCenterX;
        int responseCenterZ = validView ? requested.centerZ() : viewCenterZ;
        int responseStep = validView ? requested.step() : viewStep;
        TabletWorldData.View view;
        if (nextStatus == TabletNetworking.Status.READY || nextStatus == TabletNetworking.Status.FULL) {
            view = worldData.view(tabletId, responseCenterX, responseCenterZ, responseStep);
        } else {
            // A blank page uses color 0, height `Integer.MIN_VALUE` and flag 0 per cell. That is
            // the only form `ViewResult` accepts for unknown cells.
            int[] unknown = new int[TabletMaps.CELLS];
            Arrays.fill(unknown, Integer.MIN_VALUE);
            view = new TabletWorldData.View(new int[TabletMaps.CELLS], unknown, new byte[TabletMaps.CELLS]);
        }
        java.util.List<TabletRegions.Region> responseRegions = java.util.List.of();
        TabletNetworking.RegionStatus responseRegionStatus = TabletNetworking.RegionStatus.EMPTY;
        // Regions are fetched only for `READY` or `FULL` pages. Without imports for this tablet,
        // the status stays `EMPTY` with an empty list.
        if (nextStatus == TabletNetworking.Status.READY || nextStatus == TabletNetworking.Status.FULL) {
            TabletRegionData regionData = TabletRegionData.get(player.serverLevel());
            SurveyWorldData surveyData = SurveyWorldData.get(player.serverLevel());
            if (!regionData.editable() || !surveyData.editable()) {
                responseRegionStatus = TabletNetworking.RegionStatus.READ_ONLY;
            } else if (regionData.hasImports(tabletId)) {
                responseRegionStatus = TabletNetworking.RegionStatus.READY;
                responseRegions = regionData.view(tabletId, surveyData, dimension.toString(),
                        responseCenterX, responseCenterZ, responseStep);
            }
        }
        // The sample count is 0 for an unreadable tablet, since its id is random.
        TabletNetworking.ViewResult response = new TabletNetworking.ViewResult(containerId, session, tabletId,
                requested.requestId(), responseCenterX, responseCenterZ, responseStep, nextStatus,
                readableReference ? worldData.sampleCount(tabletId) : 0, view.colors(), view.heights(), view.flags(),
                responseRegions, responseRegionStatus);
        PacketDistributor.sendToPlayer(player, response);
    }

    /**
     * Client side. The response id must lie in (`responseRequest`, `expectedRequest`]. For
     * example, with expected 5 and applied 3, id 4 is applied, while a later id 2 or 6 is dropped.
     */
    public void accept(TabletNetworking.ViewResult response) {
        if (response.containerId() != containerId || !response.session().equals(session)
                || !response.tabletId().equals(tabletId) || response.requestId() < 0
                || response.requestId() > expectedRequest || response.requestId() <= responseRequest) return;
        responseRequest = response.requestId();
        responseVersion++;
        viewCenterX = response.centerX();
        viewCenterZ = response.centerZ();
        viewStep = response.step();
        status = response.status();
        sampleCount = response.sampleCount();
        // The `ViewResult` accessors return clones, so the menu owns these arrays.
        colors = response.colors();
        heights = response.heights();
        flags = response.flags();
        regions = response.regions();
        regionStatus = response.regionStatus();
        // Recounted from scratch for each page rather than adjusted.
        knownCount = 0;
        // Bit 0 marks a known cell
        for (byte flag : flags) if ((flag & TabletMaps.KNOWN) != 0) knownCount++;
    }

    @Override
    public boolean stillValid(Player player) {
        // Requires the same living, non-spectator player, still in the dimension the menu was
        // opened in.
        if (player != owner || !player.isAlive() || player.isSpectator()
                || !player.level().dimension().location().equals(dimension)) return false;
        ItemStack stack = player.getItemInHand(hand);
        // Identity check plus item type, so a swapped or replaced stack closes the menu.
        if (stack != openingStack || !(stack.getItem() instanceof MapTabletItem)) return false;
        if (!readableReference) return true;
        // A stack whose id cannot be read, or whose id differs, invalidates the menu.
        try { return tabletId.equals(TabletData.read(stack)); }
        catch (IllegalArgumentException unsupported) { return false; }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
