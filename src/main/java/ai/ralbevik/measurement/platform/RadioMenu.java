/*
 * Server and client halves of a note-taking screen bound to a radio item held in one hand. On the
 * server, open records the player's dimension, block position, day time, identity and heading as a
 * capture, selects the newest stored note, and sends that opening state to the client, whose
 * constructor decodes it. Client Action packets reach act, which checks identity, request order
 * and revision before either switching page or appending one note through RadioData. Each outcome
 * goes back through reply as a Result, which accept copies into the client menu, so both sides
 * mirror revision, total, page and entry.
 */
package ai.ralbevik.measurement.platform;

import ai.ralbevik.measurement.MeasurementMod;
import ai.ralbevik.measurement.core.RadioNotes;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class RadioMenu extends AbstractContainerMenu {
    /**
     * Set only on the server menu; null marks the client copy, which is how stillValid and accept
     * tell the two sides apart.
     */
    private final ServerPlayer serverOwner;
    /**
     * The exact stack instance in the hand when the menu was built; stillValid compares by
     * identity, so replacing or moving the item in that hand ends the session.
     */
    private final ItemStack boundStack;
    private final InteractionHand hand;
    private final UUID radioId;
    private final UUID session;
    /**
     * Taken once at opening; a note saved in this session reuses it, so its position and heading
     * are those from when the screen opened, not from when the player saved.
     */
    private final RadioNotes.Capture capture;
    private int revision;
    private int total;
    private int page;
    private RadioNotes.Entry entry;
    /**
     * Highest request id the server has processed; act ignores any id that is not above it,
     * including ids whose request was rejected later in act.
     */
    private int lastRequest = -1;
    /**
     * Becomes true after one successful save; from then on act answers requests with CONFLICT, so
     * a session saves at most one note.
     */
    private boolean saved;
    /**
     * Client-side counter raised on each applied result, so a screen can notice that new state
     * arrived.
     */
    private int responseVersion;
    /**
     * Client-side highest applied request id; starting at -1 lets the first result with id 0 or
     * more through.
     */
    private int responseRequest = -1;
    private RadioNetworking.Status status = RadioNetworking.Status.READY;

    private RadioMenu(int id, ServerPlayer player, ItemStack stack, Opening opening) {
        super(MeasurementMod.RADIO_MENU.get(), id);
        this.serverOwner = player;
        this.boundStack = stack;
        this.hand = opening.hand();
        this.radioId = opening.radioId();
        this.session = opening.session();
        this.capture = opening.capture();
        this.revision = opening.revision();
        this.total = opening.total();
        this.page = opening.page();
        this.entry = opening.entry();
    }

    private record Opening(
            InteractionHand hand,
            UUID radioId,
            UUID session,
            int revision,
            RadioNotes.Capture capture,
            int total,
            int page,
            RadioNotes.Entry entry
    ) {
    }

    public static void open(ServerPlayer player, InteractionHand hand) {
        RadioData.State data = RadioData.ensure(player.getItemInHand(hand));
        RadioNotes.Capture capture = new RadioNotes.Capture(
                player.level().dimension().location().toString(),
                player.blockPosition().getX(),
                player.blockPosition().getY(),
                player.blockPosition().getZ(),
                Math.max(0L, player.level().getDayTime()),
                player.getUUID(),
                player.getGameProfile().getName(),
                RadioNotes.Heading.fromYaw(player.getYRot())
        );
        // Opens on the newest note: with 4 notes this is page 3, and with none it is -1 with a
        // null entry, the shape validatePage requires for an empty radio.
        int restoredPage = data.notes().size() - 1;
        Opening opening = new Opening(
                hand,
                data.id(),
                UUID.randomUUID(),
                data.revision(),
                capture,
                data.notes().size(),
                restoredPage,
                restoredPage < 0 ? null : data.notes().get(restoredPage)
        );
        // The provider and the buffer writer use the same Opening, so both menus start with equal
        // state, including the freshly generated session id.
        player.openMenu(
                new SimpleMenuProvider(
                        (id, inventory, menuPlayer) -> new RadioMenu(id, player, opening),
                        Component.translatable("screen.haibaras_traverse.radio_title")
                ),
                buffer -> writeOpening(buffer, opening)
        );
        // Marks the inventory changed and pushes slot updates so changes made to the held stack
        // while opening reach the client.
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
    }

    /**
     * Client constructor: decodes the opening sent by open and keeps no owner and an empty stack,
     * so it holds only the mirrored state.
     */
    public RadioMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        this(id, null, ItemStack.EMPTY, readOpening(buffer));
    }

    /**
     * Server constructor used by the menu provider; it binds to whatever stack is in the opening
     * hand when the provider runs.
     */
    private RadioMenu(int id, ServerPlayer player, Opening opening) {
        this(id, player, player.getItemInHand(opening.hand()), opening);
    }

    public UUID radioId() {
        return radioId;
    }

    public UUID session() {
        return session;
    }

    public int revision() {
        return revision;
    }

    public RadioNotes.Capture capture() {
        return capture;
    }

    public int total() {
        return total;
    }

    public int page() {
        return page;
    }

    public RadioNotes.Entry entry() {
        return entry;
    }

    public int responseVersion() {
        return responseVersion;
    }

    public int responseRequest() {
        return responseRequest;
    }

    public RadioNetworking.Status status() {
        return status;
    }

    public boolean saveComplete() {
        return saved;
    }

    @Override
    public boolean stillValid(Player player) {
        // The client copy always reports valid; only the server ends the session.
        if (serverOwner == null) {
            return true;
        }
        // Fails when the player is a different entity, died, became a spectator, left the captured
        // dimension, or no longer holds the same stack instance in that hand.
        if (player != serverOwner
                || !player.isAlive()
                || player.isSpectator()
                || player.getItemInHand(hand) != boundStack
                || !player.level().dimension().location().toString().equals(capture.dimension())) {
            return false;
        }
        // Stack data that cannot be read, or that now carries another radio id, ends the session
        // instead of throwing.
        try {
            return RadioData.read(boundStack).id().equals(radioId);
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // No slots are added to this menu, so shift-clicking never moves anything.
        return ItemStack.EMPTY;
    }

    public void act(ServerPlayer player, RadioNetworking.Action action) {
        // Packets for another player, container, session or radio, or with a negative request id,
        // are dropped without any reply.
        if (player != serverOwner
                || action.containerId() != containerId
                || !action.session().equals(session)
                || !action.radioId().equals(radioId)
                || action.requestId() < 0) {
            return;
        }
        // Request ids must strictly increase: after id 5 has been handled, a repeated 5 or a late
        // 3 is ignored silently.
        if (action.requestId() <= lastRequest) {
            return;
        }
        // Recorded before the remaining checks, so a rejected request still uses up its id.
        lastRequest = action.requestId();
        if (!stillValid(player)) {
            reply(player, action.requestId(), RadioNetworking.Status.SESSION_CHANGED);
            return;
        }
        RadioData.State data;
        try {
            data = RadioData.read(boundStack);
        } catch (IllegalArgumentException exception) {
            reply(player, action.requestId(), RadioNetworking.Status.INVALID_DATA);
            return;
        }
        // The stack's stored revision and the client's revision must both equal this menu's; a
        // stale client, a stack changed elsewhere, or any request after a save gets CONFLICT.
        if (saved || data.revision() != revision || action.revision() != revision) {
            reply(player, action.requestId(), RadioNetworking.Status.CONFLICT);
            return;
        }
        if (action.action() == RadioNetworking.PAGE) {
            // A page request carries no text and must name an existing note; with 3 notes only
            // pages 0 to 2 pass.
            if (!action.text().isEmpty() || action.page() < 0 || action.page() >= data.notes().size()) {
                reply(player, action.requestId(), RadioNetworking.Status.INVALID_ACTION);
                return;
            }
            total = data.notes().size();
            page = action.page();
            entry = data.notes().get(page);
            reply(player, action.requestId(), RadioNetworking.Status.READY);
            return;
        }
        // Any action code other than PAGE or SAVE, or a save that names a page instead of -1, is
        // rejected.
        if (action.action() != RadioNetworking.SAVE || action.page() != -1) {
            reply(player, action.requestId(), RadioNetworking.Status.INVALID_ACTION);
            return;
        }
        // A save is refused once the note limit is reached or the revision already sits at
        // Integer.MAX_VALUE.
        if (data.notes().size() >= RadioNotes.MAX_NOTES || revision == Integer.MAX_VALUE) {
            reply(player, action.requestId(), RadioNetworking.Status.FULL);
            return;
        }
        RadioNotes.Entry record;
        try {
            // The note gets a fresh id and the opening capture; if normalizeText or the Entry
            // constructor rejects the text, the reply is INVALID_TEXT.
            record = new RadioNotes.Entry(UUID.randomUUID(), capture, RadioNotes.normalizeText(action.text()));
        } catch (IllegalArgumentException exception) {
            reply(player, action.requestId(), RadioNetworking.Status.INVALID_TEXT);
            return;
        }
        try {
            // append receives the revision this menu last saw; its IllegalStateException maps to
            // CONFLICT and IllegalArgumentException to INVALID_DATA, and in both cases the menu
            // fields stay unchanged because they are only updated after append returns.
            RadioData.State result = RadioData.append(boundStack, radioId, revision, record);
            revision = result.revision();
            total = result.notes().size();
            // The new note becomes the last page, so going from 2 to 3 notes shows page 2.
            page = total - 1;
            entry = record;
            saved = true;
            DeviceFeedback.hand(player, boundStack, DeviceFeedback.GREEN, "radio_save");
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
            reply(player, action.requestId(), RadioNetworking.Status.SAVED);
            player.displayClientMessage(Component.translatable("message.haibaras_traverse.radio_saved"), true);
        } catch (IllegalArgumentException exception) {
            reply(player, action.requestId(), RadioNetworking.Status.INVALID_DATA);
        } catch (IllegalStateException exception) {
            reply(player, action.requestId(), RadioNetworking.Status.CONFLICT);
        }
    }

    private void reply(ServerPlayer player, int requestId, RadioNetworking.Status result) {
        // Every status other than READY or SAVED plays red feedback on the held stack before the
        // result is sent.
        if (result != RadioNetworking.Status.READY && result != RadioNetworking.Status.SAVED) {
            DeviceFeedback.hand(player, boundStack, DeviceFeedback.RED, "error");
        }
        // Sends the menu's current revision, total, page and entry even for failures, so the
        // client is resynced each time; Result checks that state when it is constructed.
        PacketDistributor.sendToPlayer(
                player,
                new RadioNetworking.Result(
                        containerId,
                        session,
                        radioId,
                        requestId,
                        revision,
                        result,
                        total,
                        page,
                        entry
                )
        );
    }

    public void accept(RadioNetworking.Result response) {
        // Runs only on the client copy; results for another container, session or radio, or with
        // an id below the last applied one, are ignored, while an equal id is applied again.
        if (serverOwner != null
                || response.containerId() != containerId
                || !response.session().equals(session)
                || !response.radioId().equals(radioId)
                || response.requestId() < responseRequest) {
            return;
        }
        responseRequest = response.requestId();
        revision = response.revision();
        status = response.status();
        total = response.total();
        page = response.page();
        entry = response.entry();
        // Once a SAVED result has arrived, saved stays true even if a later result carries another
        // status.
        saved |= status == RadioNetworking.Status.SAVED;
        responseVersion++;
    }

    /**
     * Field order must match readOpening exactly, because the buffer carries no field markers.
     */
    private static void writeOpening(RegistryFriendlyByteBuf buffer, Opening opening) {
        buffer.writeEnum(opening.hand());
        buffer.writeUUID(opening.radioId());
        buffer.writeUUID(opening.session());
        buffer.writeVarInt(opening.revision());
        RadioNetworking.writeCapture(buffer, opening.capture());
        buffer.writeVarInt(opening.total());
        buffer.writeVarInt(opening.page());
        RadioNetworking.writeOptionalEntry(buffer, opening.entry());
    }

    private static Opening readOpening(RegistryFriendlyByteBuf buffer) {
        InteractionHand hand = buffer.readEnum(InteractionHand.class);
        UUID radioId = buffer.readUUID();
        UUID session = buffer.readUUID();
        int revision = buffer.readVarInt();
        RadioNotes.Capture capture = RadioNetworking.readCapture(buffer);
        int total = buffer.readVarInt();
        int page = buffer.readVarInt();
        RadioNotes.Entry entry = RadioNetworking.readOptionalEntry(buffer);
        // Rejects an opening whose revision, total, page and entry disagree by throwing
        // IllegalArgumentException before a client menu is built.
        RadioNetworking.validatePage(revision, total, page, entry);
        return new Opening(hand, radioId, session, revision, capture, total, page, entry);
    }
}
