/*
 * Defines the two custom packets of the engineering menu and registers their handlers. A client
 * sends a Request that names its open container, session, serial, one Action and the edit fields,
 * and the server passes it to the player's open EngineeringMenu only when the container id still
 * matches. A Page goes the other way, server to client, carrying an NBT compound to whichever
 * EngineeringMenu the client has open. Both payloads validate in their canonical constructors,
 * which decoding goes through, so malformed packets fail while decoding rather than reaching a
 * menu.
 */
package ai.ralbevik.measurement.platform;

import ai.ralbevik.measurement.core.ExploredMap;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class EngineeringNetworking {
    public static final UUID NONE = new UUID(0L, 0L);

    private EngineeringNetworking() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Both payload types are registered through this one versioned registrar.
        PayloadRegistrar registrar = event.registrar("5");
        registrar.playToServer(Request.TYPE, Request.STREAM_CODEC, (payload, context) -> {
            if (context.player() instanceof ServerPlayer player) {
                // A request whose container id differs from the currently open menu is dropped
                // with no reply, for example one sent just before that menu closed and another
                // opened.
                if (player.containerMenu instanceof EngineeringMenu menu && menu.containerId == payload.container()) {
                    menu.handle(player, payload);
                }
            }
        });
        registrar.playToClient(Page.TYPE, Page.STREAM_CODEC, (payload, context) -> {
            // On the client the page goes to whichever EngineeringMenu is open, with no
            // container-id comparison at this point.
            if (context.player().containerMenu instanceof EngineeringMenu menu) menu.accept(payload);
        });
    }

    /**
     * writeEnum sends constants by ordinal, so reordering or inserting constants changes what
     * packets from a peer built with the other order mean.
     */
    public enum Action {VIEW, NEW, SELECT, IMPORT, RENAME, EDIT, SAVE, SYNC, RELOAD}

    /**
     * Every field is encoded for every action, whether or not that action uses it.
     */
    public record Request(int container, UUID session, int serial, Action action, UUID target, long revision,
                          int x, int z, int step, String name, String kind, String note, int color,
                          boolean locked, boolean visible) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Request> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("haibaras_traverse", "engineering_request"));

        /**
         * Runs for requests built locally and for decoded ones alike. The string limits match the
         * readUtf/writeUtf caps in STREAM_CODEC, and a negative serial or a view that
         * ExploredMap.validView rejects throws IllegalArgumentException.
         */
        public Request {
            session = Objects.requireNonNull(session);
            action = Objects.requireNonNull(action);
            target = Objects.requireNonNull(target);
            if (serial < 0 || !ExploredMap.validView(x, z, step) || name.length() > 64
                    || kind.length() > 64 || note.length() > 256) {
                throw new IllegalArgumentException("engineering request");
            }
        }

        /**
         * Field order in encode and decode must match exactly. container, serial and step use
         * variable-length ints, while x, z and color use fixed four-byte ints, which keep negative
         * values at four bytes where a varint would need five.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> STREAM_CODEC =
                new StreamCodec<>() {
                    @Override
                    public Request decode(RegistryFriendlyByteBuf buffer) {
                        return new Request(buffer.readVarInt(), buffer.readUUID(), buffer.readVarInt(),
                                buffer.readEnum(Action.class), buffer.readUUID(), buffer.readLong(),
                                buffer.readInt(), buffer.readInt(), buffer.readVarInt(), buffer.readUtf(64),
                                buffer.readUtf(64), buffer.readUtf(256), buffer.readInt(),
                                buffer.readBoolean(), buffer.readBoolean());
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buffer, Request payload) {
                        buffer.writeVarInt(payload.container);
                        buffer.writeUUID(payload.session);
                        buffer.writeVarInt(payload.serial);
                        buffer.writeEnum(payload.action);
                        buffer.writeUUID(payload.target);
                        buffer.writeLong(payload.revision);
                        buffer.writeInt(payload.x);
                        buffer.writeInt(payload.z);
                        buffer.writeVarInt(payload.step);
                        buffer.writeUtf(payload.name, 64);
                        buffer.writeUtf(payload.kind, 64);
                        buffer.writeUtf(payload.note, 256);
                        buffer.writeInt(payload.color);
                        buffer.writeBoolean(payload.locked);
                        buffer.writeBoolean(payload.visible);
                    }
                };

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Page(int container, UUID session, int serial, CompoundTag data)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Page> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("haibaras_traverse", "engineering_page"));

        /**
         * The tag is copied on the way in and data() copies it on the way out, so neither sender
         * nor receiver can change the payload's compound after construction.
         */
        public Page {
            session = Objects.requireNonNull(session);
            data = Objects.requireNonNull(data).copy();
        }

        public CompoundTag data() {
            return data.copy();
        }

        public static final StreamCodec<RegistryFriendlyByteBuf, Page> STREAM_CODEC =
                new StreamCodec<>() {
                    @Override
                    public Page decode(RegistryFriendlyByteBuf buffer) {
                        // readNbt can yield null, and requireNonNull turns that into a decoding
                        // failure.
                        return new Page(buffer.readVarInt(), buffer.readUUID(), buffer.readVarInt(),
                                Objects.requireNonNull(buffer.readNbt()));
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buffer, Page payload) {
                        buffer.writeVarInt(payload.container);
                        buffer.writeUUID(payload.session);
                        buffer.writeVarInt(payload.serial);
                        buffer.writeNbt(payload.data());
                    }
                };

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
