/*
 * Defines the two custom packets behind the radio screen and their wire layouts: Action goes from
 * client to server and is passed to the player's open RadioMenu, and Result comes back to be
 * applied by the client's RadioMenu. Shared helpers encode captures and optional entries, so the
 * menu's opening buffer and Result use the same layout. validatePage keeps total, page and entry
 * consistent. Each encoder writes fields in the order its decoder reads them, and strings are
 * bounded by RadioNotes limits on both ends.
 */
package ai.ralbevik.measurement.platform;

import ai.ralbevik.measurement.core.RadioNotes;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class RadioNetworking {
    /**
     * Action codes carried in Action.action; RadioMenu.act treats any other value as
     * INVALID_ACTION.
     */
    public static final int SAVE = 0;
    public static final int PAGE = 1;

    private RadioNetworking() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Both payloads are registered on this registrar under the same version string.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(
                Action.TYPE,
                Action.STREAM_CODEC,
                (data, context) -> {
                    // Only a server player whose open menu is a RadioMenu with the packet's
                    // container id gets the action; act then repeats its own identity and session
                    // checks.
                    if (context.player() instanceof ServerPlayer player
                            && player.containerMenu instanceof RadioMenu menu
                            && menu.containerId == data.containerId()) {
                        menu.act(player, data);
                    }
                }
        );
        registrar.playToClient(
                Result.TYPE,
                Result.STREAM_CODEC,
                (data, context) -> {
                    // A result goes to whatever RadioMenu the client has open; accept discards
                    // results meant for another container, session or radio.
                    if (context.player().containerMenu instanceof RadioMenu menu) {
                        menu.accept(data);
                    }
                }
        );
    }

    static void writeCapture(RegistryFriendlyByteBuf buffer, RadioNotes.Capture capture) {
        // Dimension and author name are written with length caps, and readCapture applies the same
        // caps when reading.
        buffer.writeUtf(capture.dimension(), RadioNotes.MAX_DIMENSION);
        buffer.writeInt(capture.x());
        buffer.writeInt(capture.y());
        buffer.writeInt(capture.z());
        buffer.writeLong(capture.gameTime());
        buffer.writeUUID(capture.authorId());
        buffer.writeUtf(capture.authorName(), RadioNotes.MAX_AUTHOR);
        buffer.writeEnum(capture.heading());
    }

    static RadioNotes.Capture readCapture(RegistryFriendlyByteBuf buffer) {
        return new RadioNotes.Capture(
                buffer.readUtf(RadioNotes.MAX_DIMENSION),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readLong(),
                buffer.readUUID(),
                buffer.readUtf(RadioNotes.MAX_AUTHOR),
                buffer.readEnum(RadioNotes.Heading.class)
        );
    }

    static void writeOptionalEntry(RegistryFriendlyByteBuf buffer, RadioNotes.Entry entry) {
        // A presence flag precedes the entry, so a null entry costs one boolean, and
        // readOptionalEntry returns null when the flag is false.
        buffer.writeBoolean(entry != null);
        if (entry != null) {
            buffer.writeUUID(entry.id());
            writeCapture(buffer, entry.capture());
            buffer.writeUtf(entry.text(), RadioNotes.MAX_TEXT);
        }
    }

    static RadioNotes.Entry readOptionalEntry(RegistryFriendlyByteBuf buffer) {
        return buffer.readBoolean()
                ? new RadioNotes.Entry(buffer.readUUID(), readCapture(buffer), buffer.readUtf(RadioNotes.MAX_TEXT))
                : null;
    }

    static void validatePage(int revision, int total, int page, RadioNotes.Entry entry) {
        // Requires a non-negative revision and a total from 0 to MAX_NOTES; an empty list needs
        // page -1 and no entry, otherwise the page must lie in [0, total) with an entry. For
        // example, total 3 with page 2 and an entry passes, while total 3 with page 3, or total 0
        // with page 0, throws.
        if (revision < 0
                || total < 0
                || total > RadioNotes.MAX_NOTES
                || (total == 0 ? page != -1 || entry != null : page < 0 || page >= total || entry == null)) {
            throw new IllegalArgumentException("Invalid radio page");
        }
    }

    /**
     * Written with writeEnum, which encodes the ordinal, so client and server must share this
     * exact constant order.
     */
    public enum Status {
        READY,
        SAVED,
        INVALID_TEXT,
        FULL,
        CONFLICT,
        SESSION_CHANGED,
        INVALID_DATA,
        INVALID_ACTION
    }

    /**
     * Client request: the ids match it to one menu and session, revision is the client's last seen
     * value, requestId must grow with each request, page is -1 for saves, and text is empty for
     * page changes.
     */
    public record Action(
            int containerId,
            UUID session,
            UUID radioId,
            int revision,
            int requestId,
            int action,
            int page,
            String text
    ) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Action> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("haibaras_traverse", "radio_action")
        );
        /**
         * Fields are written in record order, and text is capped at MAX_TEXT on both ends.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> STREAM_CODEC = new StreamCodec<>() {
            @Override
            public Action decode(RegistryFriendlyByteBuf buffer) {
                return new Action(
                        buffer.readVarInt(),
                        buffer.readUUID(),
                        buffer.readUUID(),
                        buffer.readVarInt(),
                        buffer.readVarInt(),
                        buffer.readVarInt(),
                        buffer.readVarInt(),
                        buffer.readUtf(RadioNotes.MAX_TEXT)
                );
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, Action value) {
                buffer.writeVarInt(value.containerId());
                buffer.writeUUID(value.session());
                buffer.writeUUID(value.radioId());
                buffer.writeVarInt(value.revision());
                buffer.writeVarInt(value.requestId());
                buffer.writeVarInt(value.action());
                buffer.writeVarInt(value.page());
                buffer.writeUtf(value.text(), RadioNotes.MAX_TEXT);
            }
        };

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Result(
            int containerId,
            UUID session,
            UUID radioId,
            int requestId,
            int revision,
            Status status,
            int total,
            int page,
            RadioNotes.Entry entry
    ) implements CustomPacketPayload {
        /**
         * Validating in the compact constructor means a malformed Result fails both when the
         * server builds a reply and when the client decodes one.
         */
        public Result {
            validatePage(revision, total, page, entry);
        }

        public static final CustomPacketPayload.Type<Result> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("haibaras_traverse", "radio_result")
        );
        public static final StreamCodec<RegistryFriendlyByteBuf, Result> STREAM_CODEC = new StreamCodec<>() {
            @Override
            public Result decode(RegistryFriendlyByteBuf buffer) {
                return new Result(
                        buffer.readVarInt(),
                        buffer.readUUID(),
                        buffer.readUUID(),
                        buffer.readVarInt(),
                        buffer.readVarInt(),
                        buffer.readEnum(Status.class),
                        buffer.readVarInt(),
                        buffer.readVarInt(),
                        readOptionalEntry(buffer)
                );
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, Result value) {
                buffer.writeVarInt(value.containerId());
                buffer.writeUUID(value.session());
                buffer.writeUUID(value.radioId());
                // Here requestId precedes revision, the reverse of Action's layout; decode reads
                // them in this same order.
                buffer.writeVarInt(value.requestId());
                buffer.writeVarInt(value.revision());
                buffer.writeEnum(value.status());
                buffer.writeVarInt(value.total());
                buffer.writeVarInt(value.page());
                writeOptionalEntry(buffer, value.entry());
            }
        };

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
