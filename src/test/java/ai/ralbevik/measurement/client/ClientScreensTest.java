/*
 * Drives the survey form through real clicks: a pen outlines three stakes, a right click in the
 * air opens the server's SurveyMenu, and the client must show a SurveyScreen over its own copy of
 * that menu with the same ids and points. The second test closes the outline first. It checks that
 * Save stays inactive until both a name and a type are typed, then that saving reports the
 * message, closes the server menu and, after a tick, the client screen.
 */
package ai.ralbevik.measurement.client;

import static ai.ralbevik.measurement.HostTestSupport.attachClient;
import static ai.ralbevik.measurement.HostTestSupport.click;
import static ai.ralbevik.measurement.HostTestSupport.hold;
import static ai.ralbevik.measurement.HostTestSupport.lastMessage;
import static ai.ralbevik.measurement.HostTestSupport.outline;
import static ai.ralbevik.measurement.HostTestSupport.shown;
import static ai.ralbevik.measurement.HostTestSupport.tick;
import static ai.ralbevik.measurement.HostTestSupport.type;
import static ai.ralbevik.measurement.HostTestSupport.use;
import static ai.ralbevik.measurement.HostTestSupport.useOn;
import static ai.ralbevik.measurement.HostTestSupport.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.ralbevik.measurement.HostTestSupport;
import ai.ralbevik.measurement.platform.SurveyMenu;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientScreensTest {
    /**
     * Three stakes form a triangle; clicking the first again closes it.
     */
    private static final List<BlockPos> STAKES = List.of(new BlockPos(3, 64, 3), new BlockPos(9, 64, 3), new BlockPos(6, 64, 9));
    @TempDir
    Path world;

    /** A player with the client attached, a pen in hand that has clicked the three stakes. */
    private ServerPlayer surveyor() {
        ServerPlayer player = HostTestSupport.start(world).joinPlayer("Surveyor");
        attachClient(player);
        outline(player, hold(player, "survey_pen", 1), STAKES);
        return player;
    }

    @Test
    void penInTheAirOpensTheSurveyFormOnTheClientOverTheServersMenu() {
        ServerPlayer player = surveyor();
        use(player);
        // The server menu opens at once, but the client shows its screen only after the next tick.
        tick(player.getServer());
        Minecraft minecraft = Minecraft.getInstance();
        SurveyMenu server = assertInstanceOf(SurveyMenu.class, player.containerMenu);
        SurveyMenu client = assertInstanceOf(SurveyScreen.class, minecraft.screen).getMenu();
        // The client's menu is a separate object, so ids and points are compared rather than
        // identity.
        assertNotSame(server, client);
        assertSame(client, minecraft.player.containerMenu);
        assertEquals(server.containerId, client.containerId);
        assertEquals(server.penId, client.penId);
        // Points keep the order the stakes were clicked in.
        assertEquals(STAKES, client.points);
        assertTrue(shown().contains("Stakes: 3"));
        assertTrue(shown().contains("The outline is not closed yet"));
    }

    @Test
    void surveyFormSavesOnlyANamedClosedOutline() {
        ServerPlayer player = surveyor();
        // Clicking the first stake again closes the outline before the form opens.
        useOn(player, STAKES.get(0), Direction.UP);
        use(player);
        tick(player.getServer());
        assertTrue(shown().contains("Close an outline with the pen, then name it"));
        assertFalse(widget("Save").active);
        // Typing goes to the focused name field; a name alone still leaves Save inactive.
        type("North field");
        assertFalse(widget("Save").active);
        // Clicking the Type field moves the focus there, so the next text becomes the type.
        click("Type");
        type("Farm");
        assertTrue(widget("Save").active);
        click("Save");
        assertEquals("message.haibaras_traverse.survey_saved", lastMessage(player));
        // Saving closes the server menu, leaving the player's inventory menu open.
        assertSame(player.inventoryMenu, player.containerMenu);
        tick(player.getServer());
        assertNull(Minecraft.getInstance().screen);
    }
}
