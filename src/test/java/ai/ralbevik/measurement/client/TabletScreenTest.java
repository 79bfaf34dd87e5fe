/*
 * These tests drive the map tablet screen through a hosted server and an attached client. walker
 * ticks the server while the player carries a tablet so the ground around spawn gets sampled. open
 * then uses the tablet and polls with until until the page the menu holds reports a complete map.
 * until gives up after 40 ticks, so a view that never arrives fails the assertion instead of
 * hanging. importedField stores a square region in the world's survey data and imports it to the
 * held tablet. mapPixel and abgr compare rendered colours in the host's pixel order.
 */
package ai.ralbevik.measurement.client;

import static ai.ralbevik.measurement.HostTestSupport.attachClient;
import static ai.ralbevik.measurement.HostTestSupport.click;
import static ai.ralbevik.measurement.HostTestSupport.hold;
import static ai.ralbevik.measurement.HostTestSupport.shown;
import static ai.ralbevik.measurement.HostTestSupport.tick;
import static ai.ralbevik.measurement.HostTestSupport.use;
import static ai.ralbevik.measurement.HostTestSupport.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.ralbevik.measurement.HostTestSupport;
import ai.ralbevik.measurement.core.EngineeringProjects;
import ai.ralbevik.measurement.core.SurveyData;
import ai.ralbevik.measurement.core.TabletMaps;
import ai.ralbevik.measurement.platform.EngineeringMenu;
import ai.ralbevik.measurement.platform.EngineeringWorldData;
import ai.ralbevik.measurement.platform.SurveyWorldData;
import ai.ralbevik.measurement.platform.TabletData;
import ai.ralbevik.measurement.platform.TabletRegionData;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TabletScreenTest {
    private static final String WORLD = "minecraft:overworld";
    /**
     * Colour of the sample at the origin and the expected map pixel in the default mode.
     */
    private static final int GRASS = 0x91BD59;
    @TempDir
    Path world;

    /** A player with the client attached who has carried a tablet long enough to map the ground around them. */
    private ServerPlayer walker() {
        ServerPlayer player = HostTestSupport.start(world).joinPlayer("Walker");
        attachClient(player);
        hold(player, "map_tablet", 1);
        // Sixty server ticks pass with the tablet held, so its surroundings are sampled before any
        // screen opens.
        for (int tick = 0; tick < 60; tick++) player.getServer().tickServer();
        return player;
    }

    /** Uses the tablet in the air and ticks until the screen has the whole map. */
    private EngineeringMenu open(ServerPlayer player) {
        use(player);
        tick(player.getServer());
        EngineeringMenu menu = assertInstanceOf(EngineeringScreen.class, Minecraft.getInstance().screen).getMenu();
        // The assertion fails if the page doesn't report MapComplete within 40 ticks.
        assertTrue(until(player, menu, page -> page.getBoolean("MapComplete")));
        return menu;
    }

    /** Ticks until the page the screen holds passes the check. */
    private static boolean until(ServerPlayer player, EngineeringMenu menu, Predicate<CompoundTag> check) {
        // The check runs before each tick and once more at the end, so the result reflects the
        // last page received, even when the loop ran out.
        for (int tick = 0; tick < 40 && !check.test(menu.page()); tick++) tick(player.getServer());
        return check.test(menu.page());
    }

    /** A saved square region imported to the tablet, as older versions stored it. */
    private static SurveyData.Area importedField(ServerPlayer player) {
        // A 16-block square from (4, 4) to (20, 20) at revision 1 with routes allowed; its entry
        // is stored with an empty list and 0.
        SurveyData.Area field = new SurveyData.Area(UUID.randomUUID(), player.getUUID(), WORLD, 1, "North field", "Farm",
                SurveyData.Policy.ALLOW, false, false, List.of(new SurveyData.Point(4, 4), new SurveyData.Point(20, 4),
                new SurveyData.Point(20, 20), new SurveyData.Point(4, 20)));
        SurveyWorldData.get(player.serverLevel()).add(new SurveyWorldData.Entry(field, List.of(), 0));
        TabletRegionData.get(player.serverLevel()).importRegions(TabletData.read(player.getMainHandItem()), List.of(field.id()));
        return field;
    }

    /** The map texture of the last frame, a pixel in the host's ABGR order. */
    private static int mapPixel(int x, int y) {
        Minecraft minecraft = Minecraft.getInstance();
        // The first texture of the last frame is the map raster.
        return minecraft.getTextureManager().getTexture(minecraft.lastFrame().textures().get(0)).getPixels().getPixelRGBA(x, y);
    }

    private static int abgr(int rgb) {
        // Swaps the red and blue bytes and sets full alpha: 0x91BD59 becomes 0xFF59BD91, since red
        // 0x91 moves to the low byte and blue 0x59 to bits 16 to 23.
        return 0xFF000000 | (rgb & 255) << 16 | rgb & 0xFF00 | rgb >> 16 & 255;
    }

    @Test
    void theTabletOpensOnItsSampledMapAndEveryMoveAsksForANewView() {
        ServerPlayer player = walker();
        EngineeringMenu menu = open(player);
        assertTrue(menu.portable());
        // The origin sample is grass at height 63 and known, while (80, 0) lies beyond the sampled
        // area and returns null.
        assertEquals(new TabletMaps.Sample(GRASS, 63, TabletMaps.KNOWN), menu.mapCache.at(0, 0));
        assertNull(menu.mapCache.at(80, 0));
        // The view starts at step 2, and "−" zooms out to step 4 once the server sends the new
        // page.
        click("−");
        assertTrue(until(player, menu, page -> page.getInt("Step") == 4));
        MouseHandler mouse = Minecraft.getInstance().mouseHandler;
        // In GLFW terms action 1 presses and action 0 releases button 0; the 100-pixel drag to the
        // right moves the view's X below -64.
        mouse.onMove(1L, 150, 129);
        mouse.onPress(1L, 0, 1, 0);
        mouse.onMove(1L, 250, 129);
        mouse.onPress(1L, 0, 0, 0);
        assertTrue(until(player, menu, page -> page.getInt("X") < -64));
        // "Me" recentres on the player at X 0, "+" zooms back in to step 2, and "All" returns to
        // step 4 centred at X 0.
        click("Me");
        assertTrue(until(player, menu, page -> page.getInt("X") == 0));
        click("+");
        assertTrue(until(player, menu, page -> page.getInt("Step") == 2));
        click("All");
        assertTrue(until(player, menu, page -> page.getInt("Step") == 4 && page.getInt("X") == 0));
    }

    @Test
    void projectsSyncedToTheTabletAreItsTabsAndImportedRegionsShowWithoutOne() {
        ServerPlayer player = walker();
        SurveyData.Area field = importedField(player);
        open(player);
        assertTrue(shown().contains("Imported regions"));
        assertTrue(shown().contains("North field"));

        EngineeringWorldData projects = EngineeringWorldData.get(player.serverLevel());
        for (String name : List.of("Canal", "Quarry")) {
            // Only Quarry takes in the imported field, so the field's name shows on the Quarry tab
            // and not on the Canal tab.
            EngineeringProjects.Project draft = EngineeringProjects.merge(EngineeringProjects.empty(player.getUUID(), WORLD, name),
                    Map.of(), name.equals("Quarry") ? List.of(field) : List.of(), List.of());
            projects.saveProject(draft, player.getUUID(), 0, 0);
            // Each project is saved and then synced to the held tablet, so both appear as tabs at
            // version 1.
            projects.sync(TabletData.read(player.getMainHandItem()), projects.project(draft.id()));
        }
        open(player);
        tick(player.getServer());
        widget("Canal");
        // The tablet opens on the Quarry project, which shows the field; switching to Canal hides
        // it.
        assertTrue(shown().contains("Quarry · v1 · read-only"));
        assertTrue(shown().contains("North field"));
        click("Canal");
        tick(player.getServer());
        assertTrue(shown().contains("Canal · v1 · read-only"));
        assertFalse(shown().contains("North field"));
        // "›" moves the tab strip, and the Quarry tab is looked up afterwards.
        click("›");
        widget("Quarry");
    }

    @Test
    void mapModesRedrawTheRasterAndLayersHideWhatTheyCover() {
        ServerPlayer player = walker();
        importedField(player);
        open(player);
        tick(player.getServer());
        // In the default mode, the pixel at (192, 192) is the grass sample colour in ABGR order.
        assertEquals(abgr(GRASS), mapPixel(192, 192));
        click("Lay…");
        click("○ Height");
        tick(player.getServer());
        int height = mapPixel(192, 192);
        assertNotEquals(abgr(GRASS), height);
        // Scrolling three rows over the layer list brings the Slope option into reach.
        Minecraft.getInstance().mouseHandler.onMove(1L, 295, 82);
        for (int row = 0; row < 3; row++) Minecraft.getInstance().mouseHandler.onScroll(1L, 0, -1);
        click("○ Slope");
        tick(player.getServer());
        // Slope mode draws its own colour at the same pixel, distinct from both the grass and
        // height colours.
        assertEquals(abgr(0x9CAD81), mapPixel(192, 192));
        assertTrue(shown().contains("North field"));
        // Turning off Names hides the region's label even though the region layer itself stays on.
        click("☑ Names");
        tick(player.getServer());
        assertFalse(shown().contains("North field"));
    }

    @Test
    void aPairOfTabletsOpensReadOnlyWithoutAnIdentity() {
        ServerPlayer player = HostTestSupport.start(world).joinPlayer("Walker");
        attachClient(player);
        // A stack of two tablets opens read-only, and the server says so in the page's Message.
        ItemStack pair = hold(player, "map_tablet", 2);
        use(player);
        tick(player.getServer());
        EngineeringMenu menu = assertInstanceOf(EngineeringScreen.class, Minecraft.getInstance().screen).getMenu();
        assertTrue(until(player, menu, page -> page.getString("Message").equals("read_only")));
        tick(player.getServer());
        assertTrue(shown().contains("Project data is read-only"));
        // The stack gets no custom data, so the pair never receives an identity.
        assertNull(pair.get(DataComponents.CUSTOM_DATA));
    }

    @Test
    void aViewWithinFourTicksIsAnsweredWithRetryAndAskedAgainLater() {
        ServerPlayer player = walker();
        use(player);
        tick(player.getServer());
        // The second request follows the opening within a few ticks, which stays inside the
        // four-tick window.
        tick(player.getServer());
        EngineeringMenu menu = ((EngineeringScreen) Minecraft.getInstance().screen).getMenu();
        click("−");
        tick(player.getServer());
        // After one tick the menu holds its first response, and the step is still 2. The zoom-out
        // arrives only when later polling asks again.
        assertEquals(1, menu.responseSerial());
        assertEquals(2, menu.page().getInt("Step"));
        assertTrue(until(player, menu, page -> page.getInt("Step") == 4));
    }
}
