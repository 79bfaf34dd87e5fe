// Stand-in for the host game: the registered payloads by id and direction, and their byte route.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Keeps payload codecs and handlers in two static maps, one for each direction, and moves a
 * payload in memory by encoding it and then decoding it, with no real connection between them.
 * Nothing here ever clears the maps, so registering the same id twice for one direction in one JVM
 * fails.
 */
public final class NetworkRegistry {
    private record Entry(StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec,
                         IPayloadHandler<?> handler) {
    }

    private static final Map<ResourceLocation, Entry> TO_CLIENT = new HashMap<>();
    private static final Map<ResourceLocation, Entry> TO_SERVER = new HashMap<>();

    private NetworkRegistry() {}

    static void register(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec,
                         IPayloadHandler<?> handler, boolean toClient) {
        Map<ResourceLocation, Entry> map = toClient ? TO_CLIENT : TO_SERVER;
        if (map.containsKey(type.id())) throw new IllegalStateException("Payload " + type.id() + " registered twice");
        map.put(type.id(), new Entry(codec, handler));
    }

    /**
     * Encodes the payload with its codec after its id, then reads both back: the payload the
     * other side receives. Leftover bytes fail as they would on a real connection.
     */
    @SuppressWarnings("unchecked")
    public static CustomPacketPayload transfer(CustomPacketPayload payload, boolean toClient, RegistryAccess registries) {
        Entry sent = entry(payload.type().id(), toClient);
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
        buffer.writeResourceLocation(payload.type().id());
        ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) sent.codec()).encode(buffer, payload);
        // The id is read back from the bytes instead of reusing the payload's own, so the id that
        // was written is looked up again.
        Entry received = entry(buffer.readResourceLocation(), toClient);
        CustomPacketPayload decoded = received.codec().decode(buffer);
        if (buffer.readableBytes() > 0)
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buffer.readableBytes() + " bytes unread");
        return decoded;
    }

    /** Calls the payload's handler for that direction with the given player as the context's player. */
    @SuppressWarnings("unchecked")
    public static void handle(CustomPacketPayload payload, boolean toClient, Player player, Connection connection) {
        IPayloadHandler<CustomPacketPayload> handler =
                (IPayloadHandler<CustomPacketPayload>) entry(payload.type().id(), toClient).handler();
        handler.handle(payload, new IPayloadContext() {
            @Override public Player player() { return player; }
            @Override public CompletableFuture<Void> enqueueWork(Runnable task) {
                task.run();
                return CompletableFuture.completedFuture(null);
            }
            @Override public void reply(CustomPacketPayload reply) {
                // A reply to a client-bound payload goes back toward the server through receive,
                // and a reply to a server-bound payload goes to the client through send.
                if (toClient) connection.receive(reply);
                else connection.send(reply);
            }
        });
    }

    private static Entry entry(ResourceLocation id, boolean toClient) {
        Entry entry = (toClient ? TO_CLIENT : TO_SERVER).get(id);
        if (entry == null) throw new IllegalStateException("No " + (toClient ? "client" : "server") + "-bound payload " + id);
        return entry;
    }
}
