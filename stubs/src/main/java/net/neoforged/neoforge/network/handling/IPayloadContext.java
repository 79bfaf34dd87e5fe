// Stand-in for the host game: what a payload handler knows about where the payload came from.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The server player on the server side, the client's own player on the client side. */
    Player player();

    /** Handlers already run on the game thread here, so the work runs at once. */
    CompletableFuture<Void> enqueueWork(Runnable task);

    /** Sends a payload back the way this one came. */
    void reply(CustomPacketPayload payload);
}
