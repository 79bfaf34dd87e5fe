/*
 * Defines the one client-to-server packet used by the region archive screen and routes it to the
 * player's open archive menu. The packet carries the window id, the pen id and revision the screen
 * was opened with, an action code from the constants below, and the metadata fields used by the
 * update action. Its codec writes and reads the fields in one fixed order.
 */
package ai.ralbevik.measurement.platform;

import ai.ralbevik.measurement.core.MarkerNames;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class RegionArchiveNetworking {
    /**
     * Action codes matched in RegionArchiveMenu.act; any other value is ignored there.
     */
    public static final int PREVIOUS = 0;
    public static final int NEXT = 1;
    public static final int REFRESH = 2;
    public static final int UPDATE = 3;
    public static final int RETURN_TO_SURVEY = 4;

    private RegionArchiveNetworking() {
    }

    /**
     * areaRevision, name, regionType, policy, tunnel and viaduct are read only for UPDATE, but
     * every action still sends them.
     */
    public record Action(
            int containerId,
            UUID penId,
            long penRevision,
            int action,
            long areaRevision,
            String name,
            String regionType,
            String policy,
            boolean tunnel,
            boolean viaduct) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
                "haibaras_traverse", "region_archive_action"));
        /**
         * decode must read in the same order that encode writes. Names and types are capped at
         * MarkerNames.MAX_LENGTH and the policy at 16 characters on both sides.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> STREAM_CODEC =
                new StreamCodec<>() {
                    @Override
                    public Action decode(RegistryFriendlyByteBuf buffer) {
                        return new Action(
                                buffer.readVarInt(),
                                buffer.readUUID(),
                                buffer.readLong(),
                                buffer.readVarInt(),
                                buffer.readLong(),
                                buffer.readUtf(MarkerNames.MAX_LENGTH),
                                buffer.readUtf(MarkerNames.MAX_LENGTH),
                                buffer.readUtf(16),
                                buffer.readBoolean(),
                                buffer.readBoolean());
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buffer, Action action) {
                        buffer.writeVarInt(action.containerId());
                        buffer.writeUUID(action.penId());
                        buffer.writeLong(action.penRevision());
                        buffer.writeVarInt(action.action());
                        buffer.writeLong(action.areaRevision());
                        buffer.writeUtf(action.name(), MarkerNames.MAX_LENGTH);
                        buffer.writeUtf(action.regionType(), MarkerNames.MAX_LENGTH);
                        buffer.writeUtf(action.policy(), 16);
                        buffer.writeBoolean(action.tunnel());
                        buffer.writeBoolean(action.viaduct());
                    }
                };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Registers the payload under version 1 as a play-phase packet accepted only in the
        // client-to-server direction.
        event.registrar("1").playToServer(Action.TYPE, Action.STREAM_CODEC, (action, context) -> {
            // A packet is dropped without a reply unless the sender's current menu is an archive
            // with the same container id, so a late packet for a closed or replaced window does
            // nothing.
            if (context.player() instanceof ServerPlayer player
                    && player.containerMenu instanceof RegionArchiveMenu archive
                    && archive.containerId == action.containerId()) {
                archive.act(player, action);
            }
        });
    }
}
