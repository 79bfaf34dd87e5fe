// Stand-in for the host game: a player on the server, with its game mode, menus and client link.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.OptionalInt;
import java.util.function.Consumer;

import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public final Connection connection;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.connection = new Connection(this);
        gameMode.changeGameModeForPlayer(GameType.SURVIVAL);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    @Override public MinecraftServer getServer() { return server; }

    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    @Override public boolean isCreative() { return gameMode.isCreative(); }

    public boolean setGameMode(GameType type) { return gameMode.changeGameModeForPlayer(type); }

    public OptionalInt openMenu(MenuProvider provider) {
        return openMenu(provider, buffer -> { });
    }

    /**
     * Closes any open menu, creates the server menu under a new container id, writes the opening
     * bytes, then hands type, id, title and bytes to the client, which builds its own copy.
     */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(Unpooled.buffer(), serverLevel().registryAccess());
        extraDataWriter.accept(data);
        containerMenu = menu;
        connection.openMenu(menu.getType(), containerCounter, provider.getDisplayName(), data);
        return OptionalInt.of(containerCounter);
    }

    @Override public void closeContainer() {
        connection.closeMenu(containerMenu.containerId);
        doCloseContainer();
    }

    public void doCloseContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    @Override public void displayClientMessage(Component message, boolean actionBar) {
        super.displayClientMessage(message, actionBar);
        connection.message(message, actionBar);
    }

    /** One server tick of this player: the inventory tick, then the open menu's validity check. */
    public void tick() {
        getInventory().tick();
        if (!containerMenu.stillValid(this)) closeContainer();
    }
}
