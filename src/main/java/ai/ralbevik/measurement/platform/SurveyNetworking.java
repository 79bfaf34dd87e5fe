/*
 * Registers a single client-to-server payload that carries one survey menu action, and hands each
 * decoded payload to the sender's open survey menu. The codec writes the nine record fields in a
 * fixed order and reads them back in that same order, with every string capped in length. The
 * handler drops the payload unless the sender is a server player whose open menu is a survey menu
 * with the matching container id.
 */
package ai.ralbevik.measurement.platform;

import ai.ralbevik.measurement.core.MarkerNames;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class SurveyNetworking {
  private SurveyNetworking() {
  }

  public static void register(RegisterPayloadHandlersEvent event) {
    // The registrar uses version "1", and playToServer means the payload is only accepted in the
    // client-to-server direction.
    event.registrar("1").playToServer(Action.TYPE, Action.STREAM_CODEC, (payload, context) -> handle(payload, context));
  }

  // Only applies the action to the survey menu the player currently has open.
  private static void handle(Action payload, IPayloadContext context) {
    // If the context has no server player, the payload is ignored without any reply.
    if (context.player() instanceof ServerPlayer serverPlayer) {
      // Matching the container id drops actions that were sent for a menu that has since been
      // closed or replaced.
      if (serverPlayer.containerMenu instanceof SurveyMenu menu && menu.containerId == payload.containerId()) {
        menu.act(serverPlayer, payload);
      }
    }
  }

  /**
   * The name and regionType strings must fit MarkerNames.MAX_LENGTH and policy must be 16
   * characters or fewer, because the codec refuses longer strings on both write and read.
   */
  public record Action(
      int containerId,
      UUID penId,
      long revision,
      int action,
      String name,
      String regionType,
      String policy,
      boolean tunnel,
      boolean viaduct) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<Action> TYPE = new CustomPacketPayload.Type<>(
        ResourceLocation.fromNamespaceAndPath("haibaras_traverse", "survey_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, Action> STREAM_CODEC =
        new StreamCodec<>() {
          @Override
          public Action decode(RegistryFriendlyByteBuf buf) {
            // The read order must match encode exactly, because a mismatch shifts every later
            // field; a string longer than its cap makes decoding fail.
            return new Action(buf.readVarInt(), buf.readUUID(), buf.readLong(),
                buf.readVarInt(), buf.readUtf(MarkerNames.MAX_LENGTH), buf.readUtf(MarkerNames.MAX_LENGTH), buf.readUtf(16),
                buf.readBoolean(), buf.readBoolean());
          }

          @Override
          public void encode(RegistryFriendlyByteBuf buf, Action action) {
            buf.writeVarInt(action.containerId());
            buf.writeUUID(action.penId());
            buf.writeLong(action.revision());
            buf.writeVarInt(action.action());
            buf.writeUtf(action.name(), MarkerNames.MAX_LENGTH);
            buf.writeUtf(action.regionType(), MarkerNames.MAX_LENGTH);
            // The 16-character cap here must stay the same as the cap in decode.
            buf.writeUtf(action.policy(), 16);
            buf.writeBoolean(action.tunnel());
            buf.writeBoolean(action.viaduct());
          }
        };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
      return TYPE;
    }
  }
}
