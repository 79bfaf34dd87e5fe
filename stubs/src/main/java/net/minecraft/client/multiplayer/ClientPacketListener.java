// Stand-in for the host game: the client end of the connection; it applies what the server sends.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ClientPacketListener implements Connection.Client {
    private final Minecraft minecraft;
    private final Connection connection;

    public ClientPacketListener(Minecraft minecraft, Connection connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public Connection getConnection() { return connection; }

    @Override
    public Player player() { return minecraft.player; }

    /** The menu type's factory reads the opening bytes into the client menu, with the server's container id, then its screen opens. */
    @Override
    public void openMenu(MenuType<?> type, int containerId, Component title, RegistryFriendlyByteBuf data) {
        MenuScreens.create(type.create(containerId, minecraft.player.getInventory(), data), minecraft, title);
    }

    @Override
    public void closeMenu(int containerId) { minecraft.player.clientSideCloseContainer(); }

    @Override
    public void blockChanged(BlockPos pos, BlockState state) { minecraft.level.setBlock(pos, state, 3); }

    @Override
    public void blockEntityData(ClientboundBlockEntityDataPacket packet) {
        // This stub takes the block entity at the packet's position whatever its type, while the
        // host game looks it up by position and the packet's block entity type.
        BlockEntity blockEntity = minecraft.level.getBlockEntity(packet.getPos());
        if (blockEntity != null) blockEntity.onDataPacket(connection, packet, minecraft.level.registryAccess());
    }

    @Override
    public void blockEntityTag(BlockPos pos, CompoundTag tag) {
        BlockEntity blockEntity = minecraft.level.getBlockEntity(pos);
        if (blockEntity != null) blockEntity.handleUpdateTag(tag, minecraft.level.registryAccess());
    }

    @Override
    public void message(Component message, boolean actionBar) { minecraft.player.displayClientMessage(message, actionBar); }

    @Override
    public void execute(Runnable task) { minecraft.execute(task); }
}
