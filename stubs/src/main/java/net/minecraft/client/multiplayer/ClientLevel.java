// Stand-in for the host game: the client's copy of a level; blocks come from the server's updates, time and registries are the server level's (one process).
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ServerLevel server;

    public ClientLevel(ServerLevel server) {
        super(server.dimension(), true);
        this.server = server;
    }

    @Override
    public List<LocalPlayer> players() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? List.of() : List.of(player);
    }

    @Override
    public RegistryAccess registryAccess() { return server.registryAccess(); }

    @Override
    public long getGameTime() { return server.getGameTime(); }

    @Override
    public long getDayTime() { return server.getDayTime(); }
}
