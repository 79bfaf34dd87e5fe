// Stand-in for the host game: sends payloads between the server and the client.
package net.neoforged.neoforge.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        player.connection.send(payload);
        for (CustomPacketPayload more : payloads) player.connection.send(more);
    }

    /** Sent from the client through the local connection to its server player. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Connection connection = Connection.local;
        if (connection == null) throw new IllegalStateException("No client is connected to a server");
        connection.receive(payload);
        for (CustomPacketPayload more : payloads) connection.receive(more);
    }

    /** Every player in the entity's level tracks it here; the entity itself too, when a player. */
    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (entity.level() instanceof ServerLevel level) {
            for (ServerPlayer player : level.players()) sendToPlayer(player, payload, payloads);
        }
    }
}
