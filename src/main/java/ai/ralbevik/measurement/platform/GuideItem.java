/*
 * Makes the guide item open a client-side guide: using it on the server sends an empty Open packet
 * to that player, and the client handler runs the openClient hook.
 */
package ai.ralbevik.measurement.platform;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class GuideItem extends Item {
    /**
     * Defaults to a no-op, so until something assigns it, receiving the packet has no visible
     * effect.
     */
    public static Runnable openClient = () -> { };

    public GuideItem(Properties p) {
        super(p);
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToClient(Open.TYPE, Open.CODEC,
                (ignored, context) -> openClient.run());
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer serverPlayer) {
            // Only the server sends the packet. On the client the use just reports success, which
            // sidedSuccess turns into the hand swing.
            PacketDistributor.sendToPlayer(serverPlayer, new Open());
        }
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }

    public record Open() implements CustomPacketPayload {
        public static final Type<Open> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("haibaras_traverse", "guide"));
        /**
         * Open has no fields, so the unit codec writes no bytes and decoding always yields the
         * same shared instance.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Open> CODEC = StreamCodec.unit(new Open());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
