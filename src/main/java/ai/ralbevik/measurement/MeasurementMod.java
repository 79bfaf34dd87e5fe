/*
 * Declares every block, item, block entity type and menu type the mod adds, and connects them when
 * the host constructs the mod. The static fields only fill four deferred registers with holders.
 * The constructor attaches those registers and the sound register to the mod bus, adds one
 * payload-registration listener per networking class, registers the client config and puts the
 * tablet sampler on the game bus. Entries exist only as holders until the bus fires registration,
 * so code that reads them with get() must run after that point.
 */
package ai.ralbevik.measurement;

import ai.ralbevik.measurement.platform.DeviceFeedback;
import ai.ralbevik.measurement.platform.EngineeringDeskBlock;
import ai.ralbevik.measurement.platform.EngineeringDeskBlockEntity;
import ai.ralbevik.measurement.platform.EngineeringDeskItem;
import ai.ralbevik.measurement.platform.EngineeringMenu;
import ai.ralbevik.measurement.platform.EngineeringNetworking;
import ai.ralbevik.measurement.platform.FeedbackSettings;
import ai.ralbevik.measurement.platform.FieldRadioItem;
import ai.ralbevik.measurement.platform.GuideItem;
import ai.ralbevik.measurement.platform.MapTabletItem;
import ai.ralbevik.measurement.platform.MarkerBlock;
import ai.ralbevik.measurement.platform.MarkerBlockEntity;
import ai.ralbevik.measurement.platform.MarkerMenu;
import ai.ralbevik.measurement.platform.MarkerNetworking;
import ai.ralbevik.measurement.platform.PhotoNetworking;
import ai.ralbevik.measurement.platform.PlacedDevicesBlock;
import ai.ralbevik.measurement.platform.PlacedDevicesBlockEntity;
import ai.ralbevik.measurement.platform.RadioMenu;
import ai.ralbevik.measurement.platform.RadioNetworking;
import ai.ralbevik.measurement.platform.RegionArchiveMenu;
import ai.ralbevik.measurement.platform.RegionArchiveNetworking;
import ai.ralbevik.measurement.platform.SurveyMenu;
import ai.ralbevik.measurement.platform.SurveyNetworking;
import ai.ralbevik.measurement.platform.SurveyPenItem;
import ai.ralbevik.measurement.platform.TabletMenu;
import ai.ralbevik.measurement.platform.TabletNetworking;
import ai.ralbevik.measurement.platform.TabletSampler;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's start: the host constructs it with the mod bus and container. It registers the
 * blocks, items, block entity types, menus and sounds, the payloads, the client config, and the
 * tablet sampler's server tick.
 */
@Mod("haibaras_traverse")
public final class MeasurementMod {
    private static final String ID = "haibaras_traverse";
    /**
     * Each register only collects suppliers; nothing reaches the game's registries until the
     * constructor attaches the register to the mod bus.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(ID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(ID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, ID);
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, ID);

    /**
     * A plain block whose item is added in the static block below; noOcclusion stops it from
     * hiding the faces of the blocks next to it.
     */
    public static final DeferredBlock<Block> SURVEY_STAKE = BLOCKS.registerSimpleBlock("survey_stake",
            BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(0.5F).noOcclusion());
    /**
     * Unlike the stake, this block has a block entity and a facing state, both supplied by
     * MarkerBlock.
     */
    public static final DeferredBlock<MarkerBlock> BOUNDARY_MARKER = BLOCKS.registerBlock("boundary_marker",
            MarkerBlock::new, BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(1.0F).noOcclusion());
    // No block item: pick-block on a pile gives nothing, and piles are only made by placing devices.
    public static final DeferredBlock<PlacedDevicesBlock> PLACED_DEVICES = BLOCKS.registerBlock("placed_devices",
            PlacedDevicesBlock::new, BlockBehaviour.Properties.of().strength(0.2F).noOcclusion()
                    .pushReaction(PushReaction.DESTROY));
    /**
     * The desk's item is a custom EngineeringDeskItem rather than a simple block item.
     */
    public static final DeferredBlock<EngineeringDeskBlock> ENGINEERING_DESK = BLOCKS.registerBlock("engineering_desk",
            EngineeringDeskBlock::new, BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0F).noOcclusion());

    static {
        // The static block runs after the block fields above, in textual order, so the holders it
        // reads already exist; registerSimpleBlockItem names each item after its block.
        ITEMS.registerSimpleBlockItem(SURVEY_STAKE);
        ITEMS.registerSimpleBlockItem(BOUNDARY_MARKER);
        // The lambda calls ENGINEERING_DESK.get() only when the item registry fires, and by then
        // the block registry has been filled.
        ITEMS.registerItem("engineering_desk", properties -> new EngineeringDeskItem(ENGINEERING_DESK.get(), properties));
        ITEMS.registerItem("survey_pen", SurveyPenItem::new);
        ITEMS.registerItem("map_tablet", MapTabletItem::new);
        ITEMS.registerItem("field_radio", FieldRadioItem::new);
        ITEMS.registerItem("guide", GuideItem::new);
        // Plain items with no behaviour of their own.
        ITEMS.registerSimpleItem("positioning_module");
        ITEMS.registerSimpleItem("copper_nugget");
    }

    /**
     * Each type is bound to exactly one block, which its supplier resolves with get() during
     * registration; build(null) passes no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MarkerBlockEntity>> MARKER_ENTITY =
            BLOCK_ENTITIES.register("boundary_marker", () -> BlockEntityType.Builder.of(MarkerBlockEntity::new,
                    BOUNDARY_MARKER.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PlacedDevicesBlockEntity>> PLACED_DEVICES_ENTITY =
            BLOCK_ENTITIES.register("placed_devices", () -> BlockEntityType.Builder.of(PlacedDevicesBlockEntity::new,
                    PLACED_DEVICES.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EngineeringDeskBlockEntity>> ENGINEERING_DESK_ENTITY =
            BLOCK_ENTITIES.register("engineering_desk", () -> BlockEntityType.Builder.of(EngineeringDeskBlockEntity::new,
                    ENGINEERING_DESK.get()).build(null));

    /**
     * IMenuTypeExtension.create takes a factory that also receives the extra-data buffer, so the
     * client builds each menu from what the server wrote when opening it, as MarkerBlock does for
     * the marker menu.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<MarkerMenu>> MARKER_MENU =
            MENUS.register("marker", () -> IMenuTypeExtension.create(MarkerMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<SurveyMenu>> SURVEY_MENU =
            MENUS.register("survey", () -> IMenuTypeExtension.create(SurveyMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<RegionArchiveMenu>> REGION_ARCHIVE_MENU =
            MENUS.register("region_archive", () -> IMenuTypeExtension.create(RegionArchiveMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<RadioMenu>> RADIO_MENU =
            MENUS.register("radio", () -> IMenuTypeExtension.create(RadioMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<TabletMenu>> TABLET_MENU =
            MENUS.register("tablet", () -> IMenuTypeExtension.create(TabletMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<EngineeringMenu>> ENGINEERING_MENU =
            MENUS.register("engineering", () -> IMenuTypeExtension.create(EngineeringMenu::new));

    /**
     * The host passes in the mod bus and the container; a register that is not attached here never
     * gets its entries into the game.
     */
    public MeasurementMod(IEventBus modBus, ModContainer container) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        MENUS.register(modBus);
        // Sounds live in a register owned by DeviceFeedback and are attached the same way.
        DeviceFeedback.SOUNDS.register(modBus);
        // Each networking class declares its own payloads when the host fires payload
        // registration; GuideItem does the same for its payload.
        modBus.addListener(RegisterPayloadHandlersEvent.class, SurveyNetworking::register);
        modBus.addListener(RegisterPayloadHandlersEvent.class, RegionArchiveNetworking::register);
        modBus.addListener(RegisterPayloadHandlersEvent.class, MarkerNetworking::register);
        modBus.addListener(RegisterPayloadHandlersEvent.class, RadioNetworking::register);
        modBus.addListener(RegisterPayloadHandlersEvent.class, TabletNetworking::register);
        modBus.addListener(RegisterPayloadHandlersEvent.class, EngineeringNetworking::register);
        modBus.addListener(RegisterPayloadHandlersEvent.class, PhotoNetworking::register);
        modBus.addListener(RegisterPayloadHandlersEvent.class, GuideItem::register);
        // A client-type config, so each client keeps its own copy of these settings.
        container.registerConfig(ModConfig.Type.CLIENT, FeedbackSettings.SPEC);
        // Server ticks are game events, so this listener goes on the NeoForge game bus rather than
        // the mod bus.
        NeoForge.EVENT_BUS.addListener(TabletSampler::onServerTick);
    }
}
