/*
 * Wires the mod's client side into NeoForge during mod-bus events that fire only on the client.
 * Setup fills static hooks in PhotoNetworking and GuideItem, so common code can reach client-only
 * handlers, and registers the configuration screen. The other handlers bind each menu type to its
 * screen, give the copper nugget a fixed tint, and attach renderers to three block entity types.
 */
package ai.ralbevik.measurement.client;

import ai.ralbevik.measurement.MeasurementMod;
import ai.ralbevik.measurement.platform.GuideItem;
import ai.ralbevik.measurement.platform.PhotoNetworking;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@EventBusSubscriber(modid = "haibaras_traverse", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MeasurementClient {
    private MeasurementClient() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers the body to the main thread, because client setup handlers may run in
        // parallel with other mods.
        event.enqueueWork(() -> {
            // Static hooks that stay unset on a dedicated server, which is how shared code reaches
            // the photo client and the guide screen.
            PhotoNetworking.client = PhotoClient::accept;
            GuideItem.openClient = () -> Minecraft.getInstance().setScreen(new GuideScreen());
            // Registers NeoForge's generated configuration screen as the mod's config screen, if
            // the mod container is found.
            ModList.get().getModContainerById("haibaras_traverse").ifPresent(container ->
                    container.registerExtensionPoint(IConfigScreenFactory.class,
                            ConfigurationScreen::new));
        });
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // Each factory is called when the server opens the matching menu, turning the synced menu
        // into its screen.
        event.register(MeasurementMod.MARKER_MENU.get(),
                (menu, inventory, title) -> new MarkerScreen(menu, inventory, title));
        event.register(MeasurementMod.SURVEY_MENU.get(),
                (menu, inventory, title) -> new SurveyScreen(menu, inventory, title));
        event.register(MeasurementMod.REGION_ARCHIVE_MENU.get(),
                (menu, inventory, title) -> new RegionArchiveScreen(menu, inventory, title));
        event.register(MeasurementMod.RADIO_MENU.get(),
                (menu, inventory, title) -> new RadioScreen(menu, inventory, title));
        event.register(MeasurementMod.TABLET_MENU.get(),
                (menu, inventory, title) -> new TabletScreen(menu, inventory, title));
        event.register(MeasurementMod.ENGINEERING_MENU.get(),
                (menu, inventory, title) -> new EngineeringScreen(menu, inventory, title));
    }

    /** Tints the copper nugget item. */
    @SubscribeEvent
    public static void itemColors(RegisterColorHandlersEvent.Item event) {
        // The same color is returned for every tint index of the stack.
        event.register((stack, tint) -> 0xFFFFB47D,
                BuiltInRegistries.ITEM.get(
                        ResourceLocation.fromNamespaceAndPath("haibaras_traverse", "copper_nugget")));
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each renderer is built through its constructor reference whenever the renderer context
        // is created.
        event.registerBlockEntityRenderer(MeasurementMod.MARKER_ENTITY.get(), MarkerRenderer::new);
        event.registerBlockEntityRenderer(MeasurementMod.PLACED_DEVICES_ENTITY.get(),
                PlacedDevicesRenderer::new);
        event.registerBlockEntityRenderer(MeasurementMod.ENGINEERING_DESK_ENTITY.get(),
                EngineeringDeskRenderer::new);
    }
}
