/*
 * Defines and registers the two tablet page packets. `ViewRequest` goes from client to server with
 * the page a menu wants. `ViewResult` goes back with a validated page of cells and regions.
 * Registration routes a request to `TabletMenu.view` only when the sender's open menu is a
 * `TabletMenu` with the same container id. Results go to the receiving player's open
 * `TabletMenu.accept`, which does its own matching. Every `ViewResult`, whether built on the
 * server or decoded on the client, passes through one validating constructor, so a malformed page
 * throws rather than reaching the menu.
 */
package ai.ralbevik.measurement.platform;

import ai.ralbevik.measurement.core.MarkerNames;
import ai.ralbevik.measurement.core.SurveyData;
import ai.ralbevik.measurement.core.TabletMaps;
import ai.ralbevik.measurement.core.TabletRegions;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class TabletNetworking {
    private TabletNetworking() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // Both payloads are registered under this version string. Each codec's byte layout must
        // match on both ends.
        PayloadRegistrar registrar = event.registrar("3");
        registrar.playToServer(ViewRequest.TYPE, ViewRequest.STREAM_CODEC, (request, context) -> {
            // A request is dropped unless the sender is a server player whose currently open menu
            // is a `TabletMenu` with the request's container id.
            if (context.player() instanceof ServerPlayer serverPlayer
                    && serverPlayer.containerMenu instanceof TabletMenu menu
                    && menu.containerId == request.containerId()) {
                menu.view(serverPlayer, request);
            }
        });
        registrar.playToClient(ViewResult.TYPE, ViewResult.STREAM_CODEC, (response, context) -> {
            // Session, tablet and request-id matching are left to `accept`.
            if (context.player().containerMenu instanceof TabletMenu menu) menu.accept(response);
        });
    }

    /**
     * Page outcome computed by `TabletMenu.view`. Only `READY` and `FULL` carry terrain.
     */
    public enum Status { READY, FULL, READ_ONLY, INVALID_DEVICE, INVALID_REQUEST }
    /**
     * Region outcome. `EMPTY` also covers pages whose status is not `READY` or `FULL`.
     */
    public enum RegionStatus { READY, EMPTY, READ_ONLY }

    /**
     * Page request sent by the client. The centers use fixed `writeInt` because they can be
     * negative, where a VarInt would take five bytes. Ids and step use VarInts.
     */
    public record ViewRequest(int containerId, UUID session, UUID tabletId, int requestId, int centerX, int centerZ,
                              int step) implements CustomPacketPayload {
        public static final Type<ViewRequest> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
                "haibaras_traverse", "tablet_view"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ViewRequest> STREAM_CODEC =
                new StreamCodec<>() {
                    @Override public ViewRequest decode(RegistryFriendlyByteBuf encoded) {
                        // Reads fields in the same order `encode` writes them.
                        return new ViewRequest(encoded.readVarInt(), encoded.readUUID(), encoded.readUUID(),
                                encoded.readVarInt(), encoded.readInt(), encoded.readInt(), encoded.readVarInt());
                    }
                    @Override public void encode(RegistryFriendlyByteBuf encoded, ViewRequest request) {
                        encoded.writeVarInt(request.containerId());
                        encoded.writeUUID(request.session());
                        encoded.writeUUID(request.tabletId());
                        encoded.writeVarInt(request.requestId());
                        encoded.writeInt(request.centerX());
                        encoded.writeInt(request.centerZ());
                        encoded.writeVarInt(request.step());
                    }
                };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record ViewResult(int containerId, UUID session, UUID tabletId, int requestId, int centerX, int centerZ,
                             int step, Status status, int sampleCount, int[] colors, int[] heights, byte[] flags,
                             List<TabletRegions.Region> regions, RegionStatus regionStatus)
            implements CustomPacketPayload {
        /**
         * Canonical constructor that checks and copies everything. Both `TabletMenu.view` and
         * `decode` go through it.
         */
        public ViewResult(int containerId, UUID session, UUID tabletId, int requestId, int centerX, int centerZ,
                          int step, Status status, int sampleCount, int[] colors, int[] heights, byte[] flags,
                          List<TabletRegions.Region> regions, RegionStatus regionStatus) {
            Objects.requireNonNull(session);
            Objects.requireNonNull(tabletId);
            Objects.requireNonNull(status);
            Objects.requireNonNull(regionStatus);
            // `List.copyOf` gives an immutable copy and throws on null elements. The size limit is
            // then checked on that copy.
            regions = List.copyOf(regions);
            if (regions.size() > TabletRegions.MAX_REGIONS) throw new IllegalArgumentException("Too many regions");
            // Rejects negative ids or counts, views outside `TabletMaps.validView`, and arrays not
            // exactly `TabletMaps.CELLS` long.
            if (requestId < 0 || !TabletMaps.validView(centerX, centerZ, step) || sampleCount < 0
                    || colors.length != TabletMaps.CELLS || heights.length != TabletMaps.CELLS
                    || flags.length != TabletMaps.CELLS) throw new IllegalArgumentException("Invalid tablet page");
            // Defensive copies, so later writes to the caller's arrays cannot change this record.
            colors = colors.clone();
            heights = heights.clone();
            flags = flags.clone();
            // An unknown cell must be exactly flag 0, color 0, height `Integer.MIN_VALUE`. A known
            // cell is handed to a `TabletMaps.Sample` constructor, built only for its checks and
            // then discarded.
            for (int i = 0; i < TabletMaps.CELLS; i++) {
                if ((flags[i] & TabletMaps.KNOWN) == 0) {
                    if (flags[i] != 0 || colors[i] != 0 || heights[i] != Integer.MIN_VALUE) {
                        throw new IllegalArgumentException("Unknown cell contains terrain");
                    }
                } else new TabletMaps.Sample(colors[i], heights[i], flags[i]);
            }
            // Fields are assigned from the checked and copied locals, not from the original
            // arguments.
            this.containerId = containerId;
            this.session = session;
            this.tabletId = tabletId;
            this.requestId = requestId;
            this.centerX = centerX;
            this.centerZ = centerZ;
            this.step = step;
            this.status = status;
            this.sampleCount = sampleCount;
            this.colors = colors;
            this.heights = heights;
            this.flags = flags;
            this.regions = regions;
            this.regionStatus = regionStatus;
        }

        /**
         * Each call returns a fresh copy, so callers that loop should fetch the array once.
         */
        public int[] colors() { return colors.clone(); }
        public int[] heights() { return heights.clone(); }
        public byte[] flags() { return flags.clone(); }

        /**
         * Payload id of the result packet, separate from the request's `tablet_view`.
         */
        public static final Type<ViewResult> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
                "haibaras_traverse", "tablet_page"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ViewResult> STREAM_CODEC =
                new StreamCodec<>() {
                    @Override public ViewResult decode(RegistryFriendlyByteBuf encoded) {
                        // Layout: header fields, then exactly `CELLS` interleaved color, height
                        // and flag entries, then the region status, then the regions.
                        int container = encoded.readVarInt();
                        UUID session = encoded.readUUID();
                        UUID tablet = encoded.readUUID();
                        int request = encoded.readVarInt();
                        int x = encoded.readInt(), z = encoded.readInt(), step = encoded.readVarInt();
                        Status status = encoded.readEnum(Status.class);
                        int sampleCount = encoded.readVarInt();
                        int[] colors = new int[TabletMaps.CELLS];
                        int[] heights = new int[TabletMaps.CELLS];
                        byte[] flags = new byte[TabletMaps.CELLS];
                        for (int i = 0; i < TabletMaps.CELLS; i++) {
                            colors[i] = encoded.readInt();
                            heights[i] = encoded.readInt();
                            flags[i] = encoded.readByte();
                        }
                        RegionStatus regionStatus = encoded.readEnum(RegionStatus.class);
                        int regionCount = encoded.readVarInt();
                        // Bounds the count before looping, so a hostile count cannot drive an
                        // oversized read.
                        if (regionCount < 0 || regionCount > TabletRegions.MAX_REGIONS) {
                            throw new IllegalArgumentException("Region count");
                        }
                        List<TabletRegions.Region> regions = new ArrayList<>();
                        for (int i = 0; i < regionCount; i++) {
                            UUID id = encoded.readUUID();
                            // Names longer than `MarkerNames.MAX_LENGTH` make the read fail.
                            String name = encoded.readUtf(MarkerNames.MAX_LENGTH);
                            int vertices = encoded.readVarInt();
                            // A boundary needs 3 to `MAX_POINTS` vertices. Anything else aborts
                            // the decode.
                            if (vertices < 3 || vertices > TabletRegions.MAX_POINTS) {
                                throw new IllegalArgumentException("Vertex count");
                            }
                            List<SurveyData.Point> boundary = new ArrayList<>();
                            for (int j = 0; j < vertices; j++) {
                                boundary.add(new SurveyData.Point(encoded.readInt(), encoded.readInt()));
                            }
                            regions.add(new TabletRegions.Region(id, name, boundary));
                        }
                        // Decoded data goes through the validating constructor, so an inconsistent
                        // page throws here.
                        return new ViewResult(container, session, tablet, request, x, z, step, status, sampleCount,
                                colors, heights, flags, regions, regionStatus);
                    }
                    // Writes in the exact order `decode` reads. Any change must be made to both.
                    @Override public void encode(RegistryFriendlyByteBuf encoded, ViewResult response) {
                        encoded.writeVarInt(response.containerId());
                        encoded.writeUUID(response.session());
                        encoded.writeUUID(response.tabletId());
                        encoded.writeVarInt(response.requestId());
                        encoded.writeInt(response.centerX());
                        encoded.writeInt(response.centerZ());
                        encoded.writeVarInt(response.step());
                        encoded.writeEnum(response.status());
                        encoded.writeVarInt(response.sampleCount());
                        // Fetched once each, since every accessor call clones the array.
                        int[] colors = response.colors();
                        int[] heights = response.heights();
                        byte[] flags = response.flags();
                        for (int i = 0; i < TabletMaps.CELLS; i++) {
                            encoded.writeInt(colors[i]);
                            encoded.writeInt(heights[i]);
                            encoded.writeByte(flags[i]);
                        }
                        encoded.writeEnum(response.regionStatus());
                        // The count is written before the regions, matching `decode`'s bounded
                        // loop.
                        encoded.writeVarInt(response.regions().size());
                        for (TabletRegions.Region region : response.regions()) {
                            encoded.writeUUID(region.id());
                            encoded.writeUtf(region.name(), MarkerNames.MAX_LENGTH);
                            encoded.writeVarInt(region.boundary().size());
                            for (SurveyData.Point point : region.boundary()) {
                                encoded.writeInt(point.x());
                                encoded.writeInt(point.z());
                            }
                        }
                    }
                };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
