/*
 * Starts a host on a temporary world, joins one player and attaches the client, then checks what
 * the mod sets up at start. That covers the item registrations, the copper nugget's tint, the
 * marker's block entity renderer, the reduced-flashes setting with the config screen that turns it
 * on, and the guide screen's paging. Each test starts a fresh host on its own folder; the client
 * is the single Minecraft instance.
 */
package ai.ralbevik.measurement;

import static ai.ralbevik.measurement.HostTestSupport.attachClient;
import static ai.ralbevik.measurement.HostTestSupport.click;
import static ai.ralbevik.measurement.HostTestSupport.drawArt;
import static ai.ralbevik.measurement.HostTestSupport.hold;
import static ai.ralbevik.measurement.HostTestSupport.outline;
import static ai.ralbevik.measurement.HostTestSupport.shown;
import static ai.ralbevik.measurement.HostTestSupport.tick;
import static ai.ralbevik.measurement.HostTestSupport.use;
import static ai.ralbevik.measurement.HostTestSupport.useOn;
import static ai.ralbevik.measurement.HostTestSupport.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.ralbevik.measurement.client.GuideScreen;
import ai.ralbevik.measurement.client.MarkerRenderer;
import ai.ralbevik.measurement.platform.FeedbackSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The host's start: the mod loaded, its parts registered and joined, the guide and the config. */
class StartTest {
    /**
     * JUnit gives each test a new empty folder, so every start gets a new world.
     */
    @TempDir
    Path world;

    @Test
    void startRegistersTheItemsTintRenderersConfigAndConfigScreen() throws IOException {
        ServerPlayer player = HostTestSupport.start(world).joinPlayer("Builder");
        Minecraft minecraft = attachClient(player);
        // The message argument names the item when one is missing from the registry.
        for (String item : List.of("survey_pen", "map_tablet", "field_radio", "engineering_desk", "survey_stake",
                "boundary_marker", "positioning_module", "copper_nugget", "guide"))
            assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation.fromNamespaceAndPath("haibaras_traverse", item)), item);
        // The setting starts off; the blink check below relies on that.
        assertFalse(FeedbackSettings.REDUCED_FLASHES.get());
        // Layer 0 of the copper nugget takes a fixed tint from the client's registered item
        // colors.
        assertEquals(0xFFFFB47D, minecraft.getItemColors().getColor(hold(player, "copper_nugget", 1), 0));
        BlockPos post = new BlockPos(2, 64, -3);
        hold(player, "boundary_marker", 1);
        // Clicking the top face of the block below places the marker at post itself.
        useOn(player, post.below(), Direction.UP);
        // A tick is needed before the client's level has the marker's block entity to look up.
        tick(player.getServer());
        assertInstanceOf(MarkerRenderer.class, minecraft.getBlockEntityRenderDispatcher().getRenderer(minecraft.level.getBlockEntity(post)));

        // A pen's red mark (a click on a stake it already holds) blinks, dark for 5 of every 10 ticks,
        // until the player turns reduced flashes on in the mod's config screen: then it stays lit.
        BlockPos stake = new BlockPos(3, 64, 3);
        ItemStack pen = outline(player, hold(player, "survey_pen", 1), List.of(stake, new BlockPos(9, 64, 3)));
        useOn(player, stake, Direction.UP);
        while (player.level().getGameTime() / 5 % 2 == 0) tick(player.getServer());
        // These coordinates pick the mark's part of the pen art; in the dark half it draws with a
        // red factor of 0.42.
        assertEquals(.42F, drawArt(pen, "survey_pen", .49F, .59F, .468F, 0)[0]);
        ModContainer mod = ModList.get().getModContainerById("haibaras_traverse").orElseThrow();
        // Opens the screen the mod registers as its config extension, with no parent screen.
        minecraft.setScreen(mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(mod, null));
        click("Reduced flashes");
        // With reduced flashes on, the same part draws at full red even in the dark half.
        assertEquals(1F, drawArt(pen, "survey_pen", .49F, .59F, .468F, 0)[0]);
        // The toggle is written at once to the client config file, as its only line.
        assertEquals(List.of("reducedFlashes = true"),
                Files.readAllLines(minecraft.gameDirectory.toPath().resolve("config/haibaras_traverse-client.toml")));
        // Turns the setting back off, since the config file sits in the client's game directory
        // and not in the per-test world.
        click("Reduced flashes");
    }

    @Test
    void guideOpensTheManualWhoseChaptersAndArrowsTurnPages() {
        ServerPlayer player = HostTestSupport.start(world).joinPlayer("Reader");
        attachClient(player);
        hold(player, "guide", 1);
        use(player);
        tick(player.getServer());
        assertInstanceOf(GuideScreen.class, Minecraft.getInstance().screen);
        assertTrue(shown().contains("Field Manual"));
        assertTrue(shown().contains("1 / 2"));
        // The › arrow turns to the next page; on the last of two pages it becomes inactive.
        click("›");
        tick(player.getServer());
        assertTrue(shown().contains("2 / 2"));
        assertFalse(widget("›").active);
        // Choosing a chapter opens its first page; the desk chapter has three pages.
        click("Desk");
        tick(player.getServer());
        assertTrue(shown().contains("1 / 3"));
    }
}
