/*
 * Defines the client-to-server packet that renames a marker and registers its server handler. The
 * packet carries the container id, marker id, revision and new name. The server applies it only to
 * the player's open MarkerMenu with that container id. It then reports success or conflict and
 * closes the menu either way.
 */
package ai.ralbevik.measurement.platform;

import ai.ralbevik.measurement.core.MarkerNames;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class MarkerNetworking {
    private MarkerNetworking() {}

    public record Rename(int containerId, UUID markerId, long revision, String name) implements CustomPacketPayload {
        public static final Type<Rename> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("haibaras_traverse", "rename_marker"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Rename> STREAM_CODEC = new StreamCodec<>() {
            @Override public Rename decode(RegistryFriendlyByteBuf buffer) {
                // Fields are decoded in the order encode writes them, and the name is capped at
                // MarkerNames.MAX_LENGTH in both directions.
                return new Rename(buffer.readVarInt(), buffer.readUUID(), buffer.readLong(), buffer.readUtf(MarkerNames.MAX_LENGTH));
            }
            @Override public void encode(RegistryFriendlyByteBuf buffer, Rename value) {
                buffer.writeVarInt(value.containerId()); buffer.writeUUID(value.markerId());
                buffer.writeLong(value.revision()); buffer.writeUtf(value.name(), MarkerNames.MAX_LENGTH);
            }
        };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToServer(Rename.TYPE, Rename.STREAM_CODEC, (payload, context) -> {
            // A packet for another menu type or a stale container id is ignored without any
            // message, and the open menu is left alone.
            if (context.player() instanceof ServerPlayer player && player.containerMenu instanceof MarkerMenu menu
                && menu.containerId == payload.containerId()) {
                boolean saved;
                // Any IllegalArgumentException thrown during save counts as a failed save, so the
                // player gets the conflict message instead of the handler failing.
                try { saved = menu.save(player, payload.markerId(), payload.revision(), payload.name()); }
                catch (IllegalArgumentException invalid) { saved = false; }
                player.displayClientMessage(Component.translatable(saved
                    ? "message.haibaras_traverse.marker_saved"
                    : "message.haibaras_traverse.marker_conflict"), false);
                // The menu closes after both success and conflict, so another attempt needs the
                // marker menu to be opened again.
                player.closeContainer();
            }
        });
    }
}
