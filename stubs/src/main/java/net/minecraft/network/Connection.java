// Stand-in for the host game: the link between the server and the one client of this process.
package net.minecraft.network;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Each server player has one. The client stand-in attaches its Client end; until then payloads
 * for the client wait in pending, and menu openings, block changes and messages are dropped.
 * Once attached, what the server sends reaches the client at its next tick, in the order sent.
 */
public class Connection {
    /** The connection the local client plays through; PacketDistributor.sendToServer uses it. */
    public static Connection local;
    private final ServerPlayer player;
    private Client client;
    /** Payloads sent to the client (already through their codec) while no client was attached. */
    public final List<CustomPacketPayload> pending = new ArrayList<>();

    /** The client end of the link, written by the client stand-in. */
    public interface Client {
        /** The client's own player: the player() of client-bound payload contexts. */
        Player player();

        /** Build the client menu with type.create(containerId, inventory, data) and open its registered screen. */
        void openMenu(MenuType<?> type, int containerId, Component title, RegistryFriendlyByteBuf data);

        /** The server closed the menu with this container id. */
        void closeMenu(int containerId);

        /** A block of the server level changed. */
        void blockChanged(BlockPos pos, BlockState state);

        /** A block entity's update packet (from getUpdatePacket), its tag read back from bytes: onDataPacket. */
        void blockEntityData(ClientboundBlockEntityDataPacket packet);

        /** A block entity's full update tag when the client attaches, read back from bytes: handleUpdateTag. */
        void blockEntityTag(BlockPos pos, CompoundTag tag);

        /** A chat line, or an action-bar line. */
        void message(Component message, boolean actionBar);

        /** Runs the task on the client at its next tick. */
        void execute(Runnable task);
    }

    public Connection(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer player() { return player; }

    /**
     * Attaches the client: it becomes the local connection, receives the changed blocks and the
     * block entities of the player's level, then the pending payloads.
     */
    public void attach(Client client) {
        this.client = client;
        local = this;
        ServerLevel level = player.serverLevel();
        for (LevelChunk chunk : level.getChunkSource().getLoadedChunks()) {
            chunk.getChangedBlocks().forEach(client::blockChanged);
            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                client.blockEntityTag(blockEntity.getBlockPos(), throughBytes(blockEntity.getUpdateTag(level.registryAccess())));
            }
        }
        List<CustomPacketPayload> waiting = List.copyOf(pending);
        pending.clear();
        // Already through their codec when they were sent.
        waiting.forEach(payload -> NetworkRegistry.handle(payload, true, client.player(), this));
    }

    /** Sends a payload to the client: through its codec, then to its client handler. */
    public void send(CustomPacketPayload payload) {
        CustomPacketPayload received = NetworkRegistry.transfer(payload, true, player.serverLevel().registryAccess());
        if (client == null) pending.add(received);
        else client.execute(() -> NetworkRegistry.handle(received, true, client.player(), this));
    }

    /** A payload from the client: through its codec, then to its server handler with this player. */
    public void receive(CustomPacketPayload payload) {
        CustomPacketPayload received = NetworkRegistry.transfer(payload, false, player.serverLevel().registryAccess());
        NetworkRegistry.handle(received, false, player, this);
    }

    public void openMenu(MenuType<?> type, int containerId, Component title, RegistryFriendlyByteBuf data) {
        if (client != null) client.execute(() -> client.openMenu(type, containerId, title, data));
    }

    public void closeMenu(int containerId) {
        if (client != null) client.execute(() -> client.closeMenu(containerId));
    }

    public void blockChanged(BlockPos pos, BlockState state) {
        if (client != null) client.execute(() -> client.blockChanged(pos, state));
    }

    public void blockEntityData(ClientboundBlockEntityDataPacket packet) {
        if (client == null) return;
        ClientboundBlockEntityDataPacket received = new ClientboundBlockEntityDataPacket(packet.getPos(), packet.getType(), throughBytes(packet.getTag()));
        client.execute(() -> client.blockEntityData(received));
    }

    public void message(Component message, boolean actionBar) {
        if (client != null) client.execute(() -> client.message(message, actionBar));
    }

    private CompoundTag throughBytes(CompoundTag tag) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.serverLevel().registryAccess());
        buffer.writeNbt(tag);
        return buffer.readNbt();
    }
}
