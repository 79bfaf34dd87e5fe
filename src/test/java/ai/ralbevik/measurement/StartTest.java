package ai.ralbevik.measurement;

import static ai.ralbevik.measurement.HostTestSupport.attachClient;
import static ai.ralbevik.measurement.HostTestSupport.click;
import static ai.ralbevik.measurement.HostTestSupport.hold;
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

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The host's start: the mod loaded, its parts registered and joined, the guide and the config. */
class StartTest {
    @TempDir
    Path world;

    @Test
    void startRegistersTheItemsTintRenderersConfigAndConfigScreen() {
        ServerPlayer player = HostTestSupport.start(world).joinPlayer("Builder");
        Minecraft minecraft = attachClient(player);
        for (String item : List.of("survey_pen", "map_tablet", "field_radio", "engineering_desk", "survey_stake",
                "boundary_marker", "positioning_module", "copper_nugget", "guide"))
            assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation.fromNamespaceAndPath("haibaras_traverse", item)), item);
        assertFalse(FeedbackSettings.REDUCED_FLASHES.get());
        assertEquals(0xFFFFB47D, minecraft.getItemColors().getColor(hold(player, "copper_nugget", 1), 0));
        BlockPos post = new BlockPos(2, 64, -3);
        hold(player, "boundary_marker", 1);
        useOn(player, post.below(), Direction.UP);
        tick(player.getServer());
        assertInstanceOf(MarkerRenderer.class, minecraft.getBlockEntityRenderDispatcher().getRenderer(minecraft.level.getBlockEntity(post)));
        IConfigScreenFactory factory = ModList.get()
                .getModContainerById("haibaras_traverse").orElseThrow()
                .getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        assertInstanceOf(ConfigurationScreen.class, factory.createScreen(null, null));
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
        click("›");
        tick(player.getServer());
        assertTrue(shown().contains("2 / 2"));
        assertFalse(widget("›").active);
        click("Desk");
        tick(player.getServer());
        assertTrue(shown().contains("1 / 3"));
    }
}
