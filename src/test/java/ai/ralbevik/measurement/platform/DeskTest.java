/*
 * Drives the two-block engineering desk on a hosted test server. It covers placing and breaking
 * the desk, docking devices on slots chosen by where the click lands, and toggling the lamp. It
 * also opens the desk screen to build, save and sync projects, and checks the server's refusals
 * for stale, unsaved, full or foreign requests. press turns pixel points on the desk top into
 * block hits. send posts raw desk requests and reads the reply from the last page queued on the
 * player's connection. Most tests start with deskOwner, which places the desk at DESK in a new
 * world under the temp folder.
 */
package ai.ralbevik.measurement.platform;

import static ai.ralbevik.measurement.HostTestSupport.attachClient;
import static ai.ralbevik.measurement.HostTestSupport.click;
import static ai.ralbevik.measurement.HostTestSupport.hold;
import static ai.ralbevik.measurement.HostTestSupport.lastMessage;
import static ai.ralbevik.measurement.HostTestSupport.shown;
import static ai.ralbevik.measurement.HostTestSupport.type;
import static ai.ralbevik.measurement.HostTestSupport.use;
import static ai.ralbevik.measurement.HostTestSupport.useOn;
import static ai.ralbevik.measurement.HostTestSupport.widgets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.ralbevik.measurement.HostTestSupport;
import ai.ralbevik.measurement.client.EngineeringScreen;
import ai.ralbevik.measurement.core.EngineeringProjects;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.StreamSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeskTest {
    private static final String MESSAGE = "message.haibaras_traverse.";
    /**
     * This is the desk's left half; placing it also fills DESK.east(), which carries the RIGHT
     * property.
     */
    private static final BlockPos DESK = new BlockPos(2, 64, -3);
    /** Points on the north-facing desk, in pixels from the left half's lower north-west corner. */
    private static final double[] TABLET_DOCK = {5, 18, 12.5}, RADIO_DOCK = {2, 20, 9}, PEN_DOCK = {1, 18, 5},
            LAMP = {25, 23, 10}, BOARD = {20, 16, 8};
    /**
     * This is the request number shared by every send call across all tests; it is only
     * incremented, never reset.
     */
    private static int serial;
    @TempDir
    Path world;

    /** A right click with the main hand on that point of the desk at DESK. */
    private static void press(ServerPlayer player, double[] at) {
        // Pixels are divided by 16 into block fractions, so TABLET_DOCK {5, 18, 12.5} hits
        // (2.3125, 65.125, -2.21875).
        Vec3 hit = new Vec3(DESK.getX() + at[0] / 16, DESK.getY() + at[1] / 16, DESK.getZ() + at[2] / 16);
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(hit, Direction.UP, at[0] < 16 ? DESK : DESK.east(), false));
    }

    private static void emptyHand(ServerPlayer player) {
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    private static void ticks(ServerPlayer player, int count) {
        for (int tick = 0; tick < count; tick++) HostTestSupport.tick(player.getServer());
    }

    /** A player who has placed the desk at DESK, facing north. */
    private ServerPlayer deskOwner() {
        // Each call starts a server over the same temp world folder.
        ServerPlayer player = HostTestSupport.start(world).joinPlayer("Engineer");
        hold(player, "engineering_desk", 1);
        // Using the held desk on the block below DESK places the left half at DESK.
        useOn(player, DESK.below(), Direction.UP);
        return player;
    }

    /** A request from the open desk menu, then a server tick; returns the Message of the page sent back. */
    private static String send(ServerPlayer player, EngineeringNetworking.Action action, long revision) {
        // The player must have the desk menu open, or this cast throws ClassCastException.
        EngineeringMenu menu = (EngineeringMenu) player.containerMenu;
        // Only the action and revision vary between calls; the other arguments are the same each
        // time, including the text "Ford crossing".
        player.connection.receive(new EngineeringNetworking.Request(menu.containerId, menu.session(), serial++, action,
                EngineeringNetworking.NONE, revision, 0, 0, 2, "Ford crossing", "", "", 0, false, true));
        // One tick lets the server handle the queued request before the pending pages are read.
        player.getServer().tickServer();
        List<?> pages = player.connection.pending;
        // Only the newest page counts, and its Message string, such as "saved" or "conflict", is
        // what callers assert.
        return ((EngineeringNetworking.Page) pages.get(pages.size() - 1)).data().getString("Message");
    }

    /** Opens the desk with an empty hand and saves a project from its docked devices; returns the desk. */
    private static EngineeringDeskBlockEntity savedProject(ServerPlayer player) {
        emptyHand(player);
        // Pressing the drawing board with an empty hand opens the menu that send needs.
        press(player, BOARD);
        // NEW makes a draft and IMPORT fills it from the docked devices, so SAVE has something to
        // store.
        send(player, EngineeringNetworking.Action.NEW, 0);
        send(player, EngineeringNetworking.Action.IMPORT, 0);
        assertEquals("saved", send(player, EngineeringNetworking.Action.SAVE, 0));
        player.closeContainer();
        return (EngineeringDeskBlockEntity) player.level().getBlockEntity(DESK);
    }

    @Test
    void aBrokenDeskDropsItsDevicesAndAnItemThatBringsItsProjectsBack() {
        ServerPlayer player = deskOwner();
        ServerLevel level = player.serverLevel();
        // Placing the desk also set up its right half next to it.
        assertTrue(level.getBlockState(DESK.east()).getValue(EngineeringDeskBlock.RIGHT));
        hold(player, "survey_pen", 1);
        press(player, PEN_DOCK);
        List<UUID> projects = savedProject(player).projectIds();
        assertEquals(1, projects.size());

        // Breaking the left half removes both halves.
        player.gameMode.destroyBlock(DESK);
        assertTrue(level.getBlockState(DESK).isAir() && level.getBlockState(DESK.east()).isAir());
        // Every item entity in the level counts as a drop, including the docked pen.
        List<ItemStack> drops = StreamSupport.stream(level.getAllEntities().spliterator(), false)
                .filter(ItemEntity.class::isInstance).map(entity -> ((ItemEntity) entity).getItem()).toList();
        assertTrue(drops.stream().anyMatch(drop -> drop.getItem() instanceof SurveyPenItem));
        ItemStack desk = drops.stream().filter(drop -> drop.getItem() instanceof EngineeringDeskItem).findFirst().orElseThrow();
        // getOrDefault with CustomData.EMPTY keeps a missing component from failing before the
        // assertion runs.
        CompoundTag carried = desk.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        assertTrue(carried.contains(EngineeringDeskBlockEntity.PROJECTS) && carried.contains(EngineeringDeskBlockEntity.RECOVERY));

        BlockPos elsewhere = new BlockPos(-4, 64, -5);
        player.setItemInHand(InteractionHand.MAIN_HAND, desk);
        useOn(player, elsewhere.below(), Direction.UP);
        // The desk placed from the dropped item lists the same project ids in the same order.
        assertEquals(projects, assertInstanceOf(EngineeringDeskBlockEntity.class, level.getBlockEntity(elsewhere)).projectIds());
    }

    @Test
    void devicesDockOnTheirOwnSlotsAndComeBackToAnEmptyHand() {
        ServerPlayer player = deskOwner();
        hold(player, "map_tablet", 1);
        press(player, TABLET_DOCK);
        assertEquals(MESSAGE + "desk_inserted", lastMessage(player));
        hold(player, "field_radio", 1);
        // Holding a radio over the tablet slot only gives a hint; the radio stays in hand, as the
        // next press docks it.
        press(player, TABLET_DOCK);
        assertEquals(MESSAGE + "desk_slot_hint", lastMessage(player));
        press(player, RADIO_DOCK);
        assertEquals(MESSAGE + "desk_inserted", lastMessage(player));
        // Docking empties the hand.
        assertTrue(player.getMainHandItem().isEmpty());
        hold(player, "survey_pen", 1);
        press(player, PEN_DOCK);
        EngineeringDeskBlockEntity desk = (EngineeringDeskBlockEntity) player.level().getBlockEntity(DESK);
        assertInstanceOf(SurveyPenItem.class, desk.copyDevice(EngineeringDeskBlockEntity.PEN).getItem());

        // Pressing an occupied dock with an empty hand gives that device back.
        press(player, RADIO_DOCK);
        assertInstanceOf(FieldRadioItem.class, player.getMainHandItem().getItem());
        assertEquals(MESSAGE + "desk_removed", lastMessage(player));
        // NOTEBOOK stays empty because no notebook was docked.
        assertTrue(desk.copyDevice(EngineeringDeskBlockEntity.NOTEBOOK).isEmpty());
    }

    @Test
    void theLampTurnsBothHalvesOffAndOn() {
        ServerPlayer player = deskOwner();
        press(player, LAMP);
        assertEquals(MESSAGE + "desk_lamp_off", lastMessage(player));
        // One lamp press turns off the right half, and the next press turns on the left half, so
        // both halves share the lamp state.
        assertFalse(player.level().getBlockState(DESK.east()).getValue(EngineeringDeskBlock.LIT));
        // Holding a stake, which has no dock, still lets the lamp toggle.
        hold(player, "survey_stake", 1);
        press(player, LAMP);
        assertEquals(MESSAGE + "desk_lamp_on", lastMessage(player));
        assertTrue(player.level().getBlockState(DESK).getValue(EngineeringDeskBlock.LIT));
    }

    @Test
    void theDrawingBoardOpensTheDeskScreen() {
        ServerPlayer player = deskOwner();
        // The client is attached before the press, so the opened menu reaches a client screen.
        attachClient(player);
        emptyHand(player);
        press(player, BOARD);
        // One tick delivers the open-menu packet to the client.
        ticks(player, 1);
        EngineeringMenu server = assertInstanceOf(EngineeringMenu.class, player.containerMenu);
        EngineeringMenu client = assertInstanceOf(EngineeringScreen.class, Minecraft.getInstance().screen).getMenu();
        assertFalse(client.portable());
        assertEquals(server.containerId, client.containerId);
        // The origin is DESK even though BOARD lies on the east half.
        assertEquals(DESK, client.origin());
        // Two more ticks let the first page reach the screen.
        ticks(player, 2);
        assertTrue(shown().contains("No project"));
    }

    /** Docks a pen with a saved region, a radio with a note and a carried tablet; returns the tablet's id. */
    private static UUID dockFilledDevices(ServerPlayer player) {
        // This triangle matches the one that SurveyingTest saves, so the pen carries a saved
        // region named "North field".
        HostTestSupport.survey(player, hold(player, "survey_pen", 1), List.of(new BlockPos(3, 64, 3), new BlockPos(9, 64, 3), new BlockPos(6, 64, 9)),
                "North field");
        press(player, PEN_DOCK);
        hold(player, "field_radio", 1);
        use(player);
        RadioMenu radio = (RadioMenu) player.containerMenu;
        player.connection.receive(new RadioNetworking.Action(radio.containerId, radio.session(), radio.radioId(),
                radio.revision(), 0, RadioNetworking.SAVE, -1, "Ford at the river"));
        player.closeContainer();
        press(player, RADIO_DOCK);
        ItemStack tablet = hold(player, "map_tablet", 1);
        // The tick lets the carried tablet run once before its id is read, as TabletTest also
        // does.
        player.getServer().tickServer();
        UUID id = TabletData.read(tablet);
        press(player, TABLET_DOCK);
        return id;
    }

    @Test
    void theDeskScreenBuildsSavesAndSyncsAProjectFromTheDockedDevices() {
        ServerPlayer player = deskOwner();
        UUID tablet = dockFilledDevices(player);
        attachClient(player);
        emptyHand(player);
        press(player, BOARD);
        ticks(player, 1);
        // Clicks match the screen's labels, including the truncated ones such as "Pro…".
        click("+");
        click("Pro…");
        ticks(player, 2);
        click("Project name");
        // The key press repeats once for each character of "Project 1", the name shown in the
        // field, before the new name is typed.
        for (int i = 0; i < "Project 1".length(); i++) Minecraft.getInstance().screen.keyPressed(259, 0, 0);
        type("Ford crossing");
        click("Rename");
        click("Import from d…");
        ticks(player, 2);
        assertTrue(shown().contains("Imported from the docked devices"));
        // The header shows revision 0 and a star; after a save, the later "v1" header has no star.
        assertTrue(shown().contains("Ford crossing · v0 *"));

        click("Obje…");
        ticks(player, 1);
        click("North field");
        List<AbstractWidget> rail = widgets("Pro…");
        // The last widget labelled "Pro…" is clicked, not the first one.
        click(rail.get(rail.size() - 1));
        click("Colour (hex RRGGBB)");
        // Six key presses clear a six-digit colour before the new one is typed.
        for (int i = 0; i < 6; i++) Minecraft.getInstance().screen.keyPressed(259, 0, 0);
        type("3366FF");
        click("Apply");
        ticks(player, 1);
        assertTrue(shown().contains("Changed; save to keep it"));
        click("Pro…");
        click("Save");
        ticks(player, 1);
        assertTrue(shown().contains("Project saved"));
        click("Sync to tablet");
        ticks(player, 1);
        assertTrue(shown().contains("Synced to the tablet"));

        // The tablet's copy has revision 1 from the single save, and keeps the new colour and the
        // radio note.
        EngineeringProjects.Project synced = EngineeringWorldData.get(player.serverLevel()).tabletProjects(tablet).get(0);
        assertEquals("Ford crossing", synced.name());
        assertEquals(1, synced.revision());
        assertEquals(0x3366FF, synced.regions().get(0).style().color());
        assertEquals("Ford at the river", synced.notes().get(0).source().text());
        assertFalse(synced.terrain().isEmpty());

        // "+" starts an unsaved "Project 2". Choosing "Ford crossing" asks for confirmation, and
        // "Yes" returns to the saved project without keeping the draft.
        click("+");
        ticks(player, 1);
        assertTrue(shown().contains("Project 2 · v0 *"));
        click("Ford crossing");
        click("Yes");
        ticks(player, 2);
        assertTrue(shown().contains("Ford crossing · v1"));
        assertFalse(shown().contains("Project 2"));
    }

    @Test
    void projectRequestsAreRefusedWhenStaleUnsavedFullOrNotTheOwners() {
        ServerPlayer owner = deskOwner();
        hold(owner, "survey_pen", 1);
        press(owner, PEN_DOCK);
        savedProject(owner);
        press(owner, BOARD);
        // After the save, revision 0 is stale and gives "conflict"; with revision 1 the rename is
        // taken and reported as "draft".
        assertEquals("conflict", send(owner, EngineeringNetworking.Action.RENAME, 0));
        assertEquals("draft", send(owner, EngineeringNetworking.Action.RENAME, 1));
        // The renamed project now has unsaved changes, so NEW and SELECT give "unsaved" and SYNC
        // gives "save_first".
        assertEquals("unsaved", send(owner, EngineeringNetworking.Action.NEW, 0));
        assertEquals("unsaved", send(owner, EngineeringNetworking.Action.SELECT, 0));
        assertEquals("save_first", send(owner, EngineeringNetworking.Action.SYNC, 1));
        assertEquals("saved", send(owner, EngineeringNetworking.Action.SAVE, 1));
        // Saves new projects until the desk holds MAX_DESK_PROJECTS; one more NEW then gives
        // "capacity".
        for (int project = 2; project <= EngineeringProjects.MAX_DESK_PROJECTS; project++) {
            send(owner, EngineeringNetworking.Action.NEW, 0);
            assertEquals("saved", send(owner, EngineeringNetworking.Action.SAVE, 0));
        }
        assertEquals("capacity", send(owner, EngineeringNetworking.Action.NEW, 0));

        // A second player on the same server is refused even with the current revision.
        ServerPlayer visitor = owner.getServer().joinPlayer("Visitor");
        press(visitor, BOARD);
        assertEquals("not_owner", send(visitor, EngineeringNetworking.Action.RENAME, 1));
    }

    @Test
    void projectsAndDockedDevicesSurviveARestart() {
        ServerPlayer player = deskOwner();
        hold(player, "map_tablet", 1);
        // A tick with the tablet in hand lets it sample ground before it is docked, which is why
        // the saved terrain is not empty.
        player.getServer().tickServer();
        press(player, TABLET_DOCK);
        EngineeringDeskBlockEntity desk = savedProject(player);
        EngineeringProjects.Project saved = EngineeringWorldData.get(player.serverLevel()).project(desk.projectIds().get(0));
        assertFalse(saved.terrain().isEmpty());
        // Everything is written before a second start over the same folder.
        player.getServer().saveAll();

        ServerPlayer back = HostTestSupport.start(world).joinPlayer("Engineer");
        EngineeringDeskBlockEntity reloaded = (EngineeringDeskBlockEntity) back.level().getBlockEntity(DESK);
        assertEquals(desk.projectIds(), reloaded.projectIds());
        assertInstanceOf(MapTabletItem.class, reloaded.copyDevice(EngineeringDeskBlockEntity.TABLET).getItem());
        assertEquals(saved, EngineeringWorldData.get(back.serverLevel()).project(saved.id()));
        attachClient(back);
        press(back, BOARD);
        ticks(back, 2);
        // The reloaded desk shows the default name at revision 1 after its single save.
        assertTrue(shown().contains("Project 1 · v1"));
    }
}
