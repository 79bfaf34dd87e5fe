/*
 * Defines and registers the two packets of the photo feature. A Request goes from client to server
 * and is handed to PhotoServer.handle. A Reply goes from server to client and is passed to the
 * replaceable static client consumer. Action and Kind name the request and reply types. Each
 * packet carries tablet and photo UUIDs, an int value and a byte array capped at
 * PhotoFormat.CHUNK.
 */
package ai.ralbevik.measurement.platform;

import ai.ralbevik.measurement.core.PhotoFormat;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PhotoNetworking {
    public enum Action { ENTER, EXIT, REOPEN, POSE, SHOT, CHUNK, LIST, GET, DELETE }
    public enum Kind { ENTERED, STOPPED, POSE, READY, SAVED, ALBUM, IMAGE, DELETED, ERROR }

    public static void register(RegisterPayloadHandlersEvent e) {
        PayloadRegistrar r = e.registrar("1");
        // Requests whose sender is not a ServerPlayer are dropped.
        r.playToServer(Request.TYPE, Request.CODEC, (p, c) -> { if (c.player() instanceof ServerPlayer s) PhotoServer.handle(s, p); });
        // Replies go to whatever consumer is in client when they arrive, so until the client side
        // assigns one they are dropped.
        r.playToClient(Reply.TYPE, Reply.CODEC, (p, c) -> client.accept(p));
    }
    private PhotoNetworking() {}

    public record Request(Action action, InteractionHand hand, UUID tablet, UUID photo,
        int value, double zoom, byte[] bytes) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("haibaras_traverse", "photo_request"));
        public Request {
            // The compact constructor runs both for decoded packets and for locally built ones.
            // NaN zoom fails the isFinite check even though every comparison with NaN is false,
            // and value must stay within 0 to 1024.
            if (bytes.length > PhotoFormat.CHUNK || !Double.isFinite(zoom) || zoom < PhotoFormat.MIN_ZOOM || zoom > PhotoFormat.MAX_ZOOM || value < 0 || value > 1024) throw new IllegalArgumentException("photo request");
        }
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = new StreamCodec<>() {
            // The CHUNK read cap matches the byte limit in the constructor.
            public Request decode(RegistryFriendlyByteBuf b) { return new Request(b.readEnum(Action.class), b.readEnum(InteractionHand.class), b.readUUID(), b.readUUID(), b.readVarInt(), b.readDouble(), b.readByteArray(PhotoFormat.CHUNK)); }
            // Fields are written in exactly the order decode reads them.
            public void encode(RegistryFriendlyByteBuf b, Request r) { b.writeEnum(r.action); b.writeEnum(r.hand); b.writeUUID(r.tablet); b.writeUUID(r.photo); b.writeVarInt(r.value); b.writeDouble(r.zoom); b.writeByteArray(r.bytes); }
        };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public record Reply(Kind kind, UUID tablet, UUID photo, int value, String text, byte[] bytes) implements CustomPacketPayload {
        public static final Type<Reply> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("haibaras_traverse", "photo_reply"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Reply> CODEC = new StreamCodec<>() {
            // Reply has no constructor checks; the read limits of 65536 characters and CHUNK bytes
            // are its only bounds.
            public Reply decode(RegistryFriendlyByteBuf b) { return new Reply(b.readEnum(Kind.class), b.readUUID(), b.readUUID(), b.readVarInt(), b.readUtf(65536), b.readByteArray(PhotoFormat.CHUNK)); }
            public void encode(RegistryFriendlyByteBuf b, Reply r) { b.writeEnum(r.kind); b.writeUUID(r.tablet); b.writeUUID(r.photo); b.writeVarInt(r.value); b.writeUtf(r.text, 65536); b.writeByteArray(r.bytes); }
        };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    /**
     * Starts as a no-op, and assigning it replaces any earlier consumer.
     */
    public static Consumer<Reply> client = p -> {};
}
