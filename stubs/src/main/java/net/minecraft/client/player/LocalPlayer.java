// Stand-in for the host game: the client's own player. One process: it shares its server player's inventory and game mode and follows its position, the shortcut for the host's sync.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;

public class LocalPlayer extends AbstractClientPlayer {
    private final Minecraft minecraft;
    private final ServerPlayer server;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level, connection.getConnection().player().getGameProfile());
        this.minecraft = minecraft;
        this.server = connection.getConnection().player();
        tick();
    }

    /** Follows the server player's position and rotation. */
    public void tick() {
        setPos(server.getX(), server.getY(), server.getZ());
        setYRot(server.getYRot());
        setXRot(server.getXRot());
    }

    @Override
    public Inventory getInventory() { return server == null ? super.getInventory() : server.getInventory(); }

    @Override
    public boolean isSpectator() { return server.isSpectator(); }

    @Override
    public boolean isCreative() { return server.isCreative(); }

    /** Tells the server the menu closed, then closes it here. */
    @Override
    public void closeContainer() {
        server.doCloseContainer();
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        super.closeContainer();
        minecraft.setScreen(null);
    }
}
