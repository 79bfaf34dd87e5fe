/*
 * These tests drive a radio item through the host test harness. A server player with a client
 * attached uses the radio, and the server is ticked so the menu reaches the client screen. The
 * assertions then read the rendered text, widget state, the last chat message and the notes stored
 * on the stack. operator builds that starting point with any number of notes already appended, so
 * a test can begin empty, with a short history or at the 32-note ceiling. feedback reads the state
 * value the radio keeps after a save or a refusal.
 */
package ai.ralbevik.measurement.client;

import static ai.ralbevik.measurement.HostTestSupport.attachClient;
import static ai.ralbevik.measurement.HostTestSupport.click;
import static ai.ralbevik.measurement.HostTestSupport.hold;
import static ai.ralbevik.measurement.HostTestSupport.lastMessage;
import static ai.ralbevik.measurement.HostTestSupport.shown;
import static ai.ralbevik.measurement.HostTestSupport.tick;
import static ai.ralbevik.measurement.HostTestSupport.type;
import static ai.ralbevik.measurement.HostTestSupport.use;
import static ai.ralbevik.measurement.HostTestSupport.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.ralbevik.measurement.HostTestSupport;
import ai.ralbevik.measurement.core.RadioNotes;
import ai.ralbevik.measurement.platform.DeviceFeedback;
import ai.ralbevik.measurement.platform.RadioData;
import ai.ralbevik.measurement.platform.RadioMenu;
import ai.ralbevik.measurement.platform.RadioNetworking;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class RadioScreenTest {
    /**
     * Prefix of the translation keys that lastMessage returns; each check appends the key's
     * suffix, as in radio_saved.
     */
    private static final String MESSAGE = "message.haibaras_traverse.";
    @TempDir
    Path world;

    /** A player with the client attached, holding a radio that already keeps the given notes. */
    private ServerPlayer operator(int notes) {
        ServerPlayer player = HostTestSupport.start(world).joinPlayer("Operator");
        attachClient(player);
        ItemStack radio = hold(player, "field_radio", 1);
        // ensure gives the radio an id and revision before any append; each append takes the
        // current id and revision, and its result is fed back so the next call uses the revision
        // just written.
        RadioData.State state = RadioData.ensure(radio);
        for (int i = 0; i < notes; i++) {
            // Note i is captured at X i, Y 64, Z 0, so the second note (i = 1) sits at X 1, which
            // the history test reads back.
            RadioNotes.Capture capture = new RadioNotes.Capture("minecraft:overworld", i, 64, 0, 0L,
                    player.getUUID(), "Scout", RadioNotes.Heading.NORTH);
            state = RadioData.append(radio, state.id(), state.revision(), new RadioNotes.Entry(UUID.randomUUID(), capture, "Note " + (i + 1)));
        }
        return player;
    }

    private static int feedback(ItemStack stack) {
        // A stack with no custom data falls back to CustomData.EMPTY; a missing compound or key
        // then reads as 0 under the usual NBT getters, so an untouched radio reports state 0.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompound(DeviceFeedback.KEY).getInt("State");
    }

    @Test
    void usingTheRadioShowsWhereWhenAndWhichWayTheNoteWillBeTaken() {
        ServerPlayer player = operator(0);
        // The screen floors the position, so X -20.5 shows as -21 and Z 35.5 as 35; a yaw of 180
        // is north.
        player.setPos(-20.5, 70, 35.5);
        player.setYRot(180F);
        // 42500 ticks is one full 24000-tick day plus 18500, so the day count reads 2. Tick 18000
        // is midnight, and 500 ticks at 1000 per hour is 00:30.
        player.serverLevel().setGameTime(42500L, 42500L);
        use(player);
        tick(player.getServer());
        RadioMenu menu = assertInstanceOf(RadioScreen.class, Minecraft.getInstance().screen).getMenu();
        // The client menu and the server container share one session value, which ties the screen
        // to this opening.
        assertEquals(((RadioMenu) player.containerMenu).session(), menu.session());
        assertTrue(shown().contains("X -21  Y 70  Z 35"));
        assertTrue(shown().contains("Overworld"));
        assertTrue(shown().contains("Facing north"));
        assertTrue(shown().contains("Day 2, 00:30"));
        assertTrue(shown().contains("0 / 32 notes"));
    }

    @Test
    void aTypedNoteIsSavedWithEnterAndTheScreenCloses() {
        ServerPlayer player = operator(0);
        ItemStack radio = player.getMainHandItem();
        use(player);
        tick(player.getServer());
        assertFalse(widget("Save").active);
        // Whitespace alone doesn't count as text, so Save stays off until real words are typed.
        type("   ");
        assertFalse(widget("Save").active);
        type("Ford at the river");
        assertTrue(widget("Save").active);
        // Enter submits the note the same way Save would; one tick then carries the server's
        // answer back.
        Minecraft.getInstance().screen.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
        tick(player.getServer());
        assertEquals(MESSAGE + "radio_saved", lastMessage(player));
        assertEquals("Ford at the river", RadioData.read(radio).notes().get(0).text());
        assertNull(Minecraft.getInstance().screen);
        // Closing returns the player to their inventory menu, so no radio container stays open on
        // the server.
        assertSame(player.inventoryMenu, player.containerMenu);
        assertEquals(DeviceFeedback.GREEN, feedback(radio));
    }

    @Test
    void historyPagesThroughTheNotesTheServerSends() {
        ServerPlayer player = operator(3);
        use(player);
        tick(player.getServer());
        // The history page comes from the server, so a tick is needed before it shows; it opens on
        // the newest note, and Next is off there.
        click("History");
        tick(player.getServer());
        assertTrue(shown().contains("3 / 3"));
        assertTrue(shown().contains("Note 3"));
        assertFalse(widget("Next").active);
        click("Previous");
        tick(player.getServer());
        assertTrue(shown().contains("2 / 3"));
        assertTrue(shown().contains("Note 2"));
        assertTrue(shown().contains("X 1  Y 64  Z 0"));
        click("Next");
        tick(player.getServer());
        assertTrue(shown().contains("Note 3"));
    }

    @Test
    void aStackOfRadiosAndAFullRadioAreRefused() {
        // 32 notes fill the radio, matching the "0 / 32" capacity shown on an empty one.
        ServerPlayer player = operator(32);
        ItemStack radio = player.getMainHandItem();
        use(player);
        tick(player.getServer());
        type("One more");
        assertFalse(widget("Save").active);
        tick(player.getServer());
        assertTrue(shown().contains("The radio is full (32 notes)"));
        RadioMenu menu = (RadioMenu) player.containerMenu;
        // Sends the save directly with the menu's current container id, session, radio id and
        // revision, because the Save button can't be pressed. The server must still answer FULL
        // and store nothing.
        player.connection.receive(new RadioNetworking.Action(menu.containerId, menu.session(), menu.radioId(),
                menu.revision(), 0, RadioNetworking.SAVE, -1, "One more"));
        tick(player.getServer());
        assertEquals(RadioNetworking.Status.FULL, assertInstanceOf(RadioScreen.class, Minecraft.getInstance().screen).getMenu().status());
        assertEquals(32, RadioData.read(radio).notes().size());
        assertEquals(DeviceFeedback.RED, feedback(radio));

        // The container is closed before the hand is changed to a stack of two radios. Using that
        // stack is refused at once, and no menu opens.
        player.closeContainer();
        hold(player, "field_radio", 2);
        use(player);
        assertEquals(MESSAGE + "radio_single", lastMessage(player));
        assertSame(player.inventoryMenu, player.containerMenu);
    }
}
