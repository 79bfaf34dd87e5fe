/*
 * These tests cover the survey pen's form, the region archive and the boundary marker through a
 * hosted server and an attached client. They act the way a player would, by using items, clicking
 * named widgets and typing. Each test then checks three things: the message the player receives,
 * what the screen shows, and what was stored on the pen stack, in the world's survey data or in a
 * marker block entity. Two tests also send archive actions straight to the server connection.
 * Those check that stale revisions and edits by non-owners are refused even when the screen would
 * never send them.
 */
package ai.ralbevik.measurement.client;

import static ai.ralbevik.measurement.HostTestSupport.attachClient;
import static ai.ralbevik.measurement.HostTestSupport.click;
import static ai.ralbevik.measurement.HostTestSupport.hold;
import static ai.ralbevik.measurement.HostTestSupport.lastMessage;
import static ai.ralbevik.measurement.HostTestSupport.outline;
import static ai.ralbevik.measurement.HostTestSupport.shown;
import static ai.ralbevik.measurement.HostTestSupport.survey;
import static ai.ralbevik.measurement.HostTestSupport.tick;
import static ai.ralbevik.measurement.HostTestSupport.type;
import static ai.ralbevik.measurement.HostTestSupport.use;
import static ai.ralbevik.measurement.HostTestSupport.useOn;
import static ai.ralbevik.measurement.HostTestSupport.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.ralbevik.measurement.HostTestSupport;
import ai.ralbevik.measurement.core.SurveyData;
import ai.ralbevik.measurement.platform.MarkerBlockEntity;
import ai.ralbevik.measurement.platform.PenData;
import ai.ralbevik.measurement.platform.RegionArchiveMenu;
import ai.ralbevik.measurement.platform.RegionArchiveNetworking;
import ai.ralbevik.measurement.platform.SurveyWorldData;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SurveyScreensTest {
    private static final String MESSAGE = "message.haibaras_traverse.";
    /**
     * NORTH and SOUTH are three-stake triangles at Y 64 on opposite sides of Z 0, so the two
     * regions never overlap. Three stakes give "Stakes: 2" after one undo and "3 points" in the
     * archive.
     */
    private static final List<BlockPos> NORTH = List.of(new BlockPos(3, 64, 3), new BlockPos(9, 64, 3), new BlockPos(6, 64, 9));
    private static final List<BlockPos> SOUTH = List.of(new BlockPos(3, 64, -3), new BlockPos(9, 64, -3), new BlockPos(6, 64, -9));
    @TempDir
    Path world;

    @Test
    void undoAndClearInTheFormTakePointsOffThePen() {
        ServerPlayer player = HostTestSupport.start(world).joinPlayer("Surveyor");
        attachClient(player);
        // The pen returned by outline carries the three NORTH stakes, which the undo check below
        // compares against.
        ItemStack pen = outline(player, hold(player, "survey_pen", 1), NORTH);
        use(player);
        tick(player.getServer());
        // Undo answers without a tick, and it drops only the last stake, leaving the first two in
        // order.
        click("Undo");
        assertEquals(MESSAGE + "survey_undo", lastMessage(player));
        assertEquals(NORTH.subList(0, 2), PenData.points(PenData.read(pen)));
        // The form closes one tick after the undo, so the pen has to be used again to reach Clear.
        tick(player.getServer());
        assertNull(Minecraft.getInstance().screen);
        use(player);
        tick(player.getServer());
        assertTrue(shown().contains("Stakes: 2"));
        click("Clear");
        assertEquals(MESSAGE + "survey_cleared", lastMessage(player));
        // Clear empties the pen's stake list rather than removing one point.
        assertEquals(List.of(), PenData.points(PenData.read(pen)));
    }

    @Test
    void archiveFromTheFormPagesThePensRegionsAndSavesTheOwnersEdit() {
        ServerPlayer player = HostTestSupport.start(world).joinPlayer("Surveyor");
        attachClient(player);
        ItemStack pen = hold(player, "survey_pen", 1);
        survey(player, pen, NORTH, "North field");
        // The pen's references keep survey order, so index 1 below is the South field.
        survey(player, pen, SOUTH, "South field");
        use(player);
        tick(player.getServer());
        click("Archive");
        tick(player.getServer());
        assertInstanceOf(RegionArchiveScreen.class, Minecraft.getInstance().screen);
        assertTrue(shown().contains("1 / 2"));
        assertTrue(shown().contains("North field"));
        // ">" pages forward, and the page arrives from the server only after a tick.
        click(">");
        tick(player.getServer());
        assertTrue(shown().contains("2 / 2"));
        assertTrue(shown().contains("South field"));
        click("Edit");
        click("Name");
        type(" 2");
        // Clicking the routes toggle while it reads "allowed" switches the policy, which is saved
        // as AVOID.
        click("Routes: allowed");
        click("Save");
        assertEquals(MESSAGE + "archive_saved", lastMessage(player));
        SurveyData.Area area = SurveyWorldData.get(player.serverLevel()).get(PenData.references(PenData.read(pen)).get(1).id()).area();
        // The edit moves the region from revision 1 to 2, and the name keeps the typed suffix:
        // "South field" plus " 2".
        assertEquals(List.of("South field 2", SurveyData.Policy.AVOID, 2L), List.of(area.name(), area.policy(), area.revision()));
        tick(player.getServer());
        // Once a tick has passed, the screen reflects the saved revision and the unchanged point
        // count.
        assertTrue(shown().contains("Revision 2 · 3 points"));
    }

    @Test
    void archiveRefusesAStaleRevisionAndEditsByOthers() {
        MinecraftServer server = HostTestSupport.start(world);
        ServerPlayer owner = server.joinPlayer("Surveyor");
        ItemStack pen = hold(owner, "survey_pen", 1);
        survey(owner, pen, NORTH, "North field");
        attachClient(owner);
        use(owner);
        tick(server);
        click("Archive");
        RegionArchiveMenu archive = assertInstanceOf(RegionArchiveMenu.class, owner.containerMenu);
        // A save based on an older revision than the one the archive shows.
        owner.connection.receive(new RegionArchiveNetworking.Action(archive.containerId, archive.penId, archive.penRevision,
                RegionArchiveNetworking.UPDATE, archive.view.area().revision() - 1, "Old field", "Farm", "ALLOW", false, false));
        assertEquals(MESSAGE + "archive_conflict", lastMessage(owner));

        ServerPlayer other = server.joinPlayer("Neighbour");
        attachClient(other);
        // The neighbour holds a copy of the owner's pen, so the archive lists the owner's region.
        other.setItemInHand(InteractionHand.MAIN_HAND, pen.copy());
        use(other);
        tick(server);
        click("Archive");
        tick(server);
        assertTrue(shown().contains("Only the owner can edit this region"));
        assertFalse(widget("Edit").active);
        archive = assertInstanceOf(RegionArchiveMenu.class, other.containerMenu);
        // Revision 1 matches the stored region here, so the refusal comes from ownership and not
        // from staleness.
        other.connection.receive(new RegionArchiveNetworking.Action(archive.containerId, archive.penId, archive.penRevision,
                RegionArchiveNetworking.UPDATE, 1, "Taken field", "Farm", "ALLOW", false, false));
        assertEquals(MESSAGE + "archive_not_owner", lastMessage(other));
        // The name still reads "North field", which shows that neither the stale save nor the
        // neighbour's save changed it.
        assertEquals("North field", SurveyWorldData.get(owner.serverLevel()).entries().iterator().next().area().name());
    }

    @Test
    void placedMarkerOpensItsScreenAndKeepsTheNewNameOverARestart() {
        ServerPlayer player = HostTestSupport.start(world).joinPlayer("Surveyor");
        attachClient(player);
        BlockPos post = new BlockPos(2, 64, -3);
        hold(player, "boundary_marker", 1);
        // The marker is placed on the top face of the block below, so it lands at the post
        // position.
        useOn(player, post.below(), Direction.UP);
        // The hand is emptied before the second use, so that use opens the marker screen instead
        // of placing another marker.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        useOn(player, post, Direction.NORTH);
        tick(player.getServer());
        assertInstanceOf(MarkerScreen.class, Minecraft.getInstance().screen);
        assertTrue(shown().contains("Position: 2, 64, -3"));
        // Typing drops a section sign, as the host's text field does; a name that holds one anyway can't be saved.
        EditBox name = (EditBox) widget("Name");
        name.setValue("North §cpost");
        assertFalse(widget("Save").active);
        name.setValue("");
        type("North post");
        click("Save");
        assertEquals(MESSAGE + "marker_saved", lastMessage(player));
        // The world is saved and a new host is started on the same directory, so the label and
        // author must come back from disk. The rejoining player of the same name is expected to
        // have the same UUID.
        player.getServer().saveAll();

        ServerPlayer back = HostTestSupport.start(world).joinPlayer("Surveyor");
        MarkerBlockEntity marker = assertInstanceOf(MarkerBlockEntity.class, back.serverLevel().getBlockEntity(post));
        assertEquals("North post", marker.label());
        assertEquals(back.getUUID(), marker.saveWithoutMetadata(back.serverLevel().registryAccess())
                .getCompound("MeasurementMarker").getUUID("Author"));
    }

    @Test
    void boundaryPreviewFollowsTheHeldPensOutline() {
        ServerPlayer player = HostTestSupport.start(world).joinPlayer("Surveyor");
        Minecraft minecraft = attachClient(player);
        // A notched square 240 blocks wide: its edges cross more half-block lines than the preview samples.
        List<BlockPos> stakes = List.of(new BlockPos(-120, 64, -120), new BlockPos(120, 64, -120), new BlockPos(120, 64, 120),
                new BlockPos(0, 64, 20), new BlockPos(-120, 64, 120));
        outline(player, hold(player, "survey_pen", 1), stakes);
        // Using the pen on a stake starts the preview, and the limit message arrives on the client
        // player, not the server one.
        useOn(player, stakes.get(0), Direction.UP);
        tick(player.getServer());
        assertEquals(MESSAGE + "preview_limit", lastMessage(minecraft.player));
    }
}
