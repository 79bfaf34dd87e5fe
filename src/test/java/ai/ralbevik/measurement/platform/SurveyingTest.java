package ai.ralbevik.measurement.platform;

import static ai.ralbevik.measurement.HostTestSupport.hold;
import static ai.ralbevik.measurement.HostTestSupport.lastMessage;
import static ai.ralbevik.measurement.HostTestSupport.use;
import static ai.ralbevik.measurement.HostTestSupport.useOn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.ralbevik.measurement.HostTestSupport;
import ai.ralbevik.measurement.MeasurementMod;
import ai.ralbevik.measurement.core.SurveyData;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SurveyingTest {
    private static final String MESSAGE = "message.haibaras_traverse.";
    @TempDir
    Path world;

    /** Places stakes, outlines them with the pen and saves the form; returns the pen. */
    private static ItemStack outlineAndSave(ServerPlayer player, List<BlockPos> stakes, String name) {
        hold(player, "survey_stake", stakes.size());
        for (BlockPos stake : stakes) useOn(player, stake.below(), Direction.UP);
        ItemStack pen = hold(player, "survey_pen", 1);
        for (BlockPos stake : stakes) useOn(player, stake, Direction.UP);
        useOn(player, stakes.get(0), Direction.UP);
        use(player);
        SurveyMenu form = assertInstanceOf(SurveyMenu.class, player.containerMenu);
        player.connection.receive(new SurveyNetworking.Action(form.containerId, form.penId, form.revision, 0, name, "Farm",
                SurveyData.Policy.values()[0].name(), false, true));
        return pen;
    }

    @Test
    void penOutlinesStakesAndTheFormSavesARegionButNotAnOverlappingOne() {
        ServerPlayer player = HostTestSupport.start(world).joinPlayer("Surveyor");
        ServerLevel level = player.serverLevel();
        List<BlockPos> stakes = List.of(new BlockPos(3, 64, 3), new BlockPos(9, 64, 3), new BlockPos(6, 64, 9));
        hold(player, "survey_stake", 3);
        for (BlockPos stake : stakes) useOn(player, stake.below(), Direction.UP);
        assertTrue(stakes.stream().allMatch(stake -> level.getBlockState(stake).is(MeasurementMod.SURVEY_STAKE.get())));
        ItemStack pen = hold(player, "survey_pen", 1);
        for (BlockPos stake : stakes) useOn(player, stake, Direction.UP);
        assertEquals(MESSAGE + "pen_added", lastMessage(player));
        useOn(player, stakes.get(1), Direction.UP);
        assertEquals(MESSAGE + "pen_duplicate", lastMessage(player));
        useOn(player, stakes.get(0), Direction.UP);
        assertEquals(MESSAGE + "pen_closed", lastMessage(player));

        use(player);
        SurveyMenu form = assertInstanceOf(SurveyMenu.class, player.containerMenu);
        assertTrue(form.closed);
        assertEquals(stakes, form.points);
        player.connection.receive(new SurveyNetworking.Action(form.containerId, form.penId, form.revision, 0, "North field",
                "Farm", SurveyData.Policy.values()[0].name(), false, true));
        assertEquals(MESSAGE + "survey_saved", lastMessage(player));
        assertSame(player.inventoryMenu, player.containerMenu);
        assertTrue(stakes.stream().allMatch(stake -> level.getBlockState(stake).isAir()));
        SurveyWorldData.Entry saved = SurveyWorldData.get(level).entries().iterator().next();
        assertEquals("North field", saved.area().name());
        assertEquals(List.of(new PenData.AreaReference(saved.area().id(), "minecraft:overworld")),
                PenData.references(PenData.read(pen)));

        outlineAndSave(player, List.of(new BlockPos(5, 64, 5), new BlockPos(14, 64, 5), new BlockPos(14, 64, 14)), "East field");
        assertEquals(MESSAGE + "survey_overlap", lastMessage(player));
        assertEquals(1, SurveyWorldData.get(level).entries().size());
    }

    @Test
    void regionsAndMarkersSurviveARestart() {
        ServerPlayer player = HostTestSupport.start(world).joinPlayer("Surveyor");
        outlineAndSave(player, List.of(new BlockPos(-3, 64, -3), new BlockPos(-9, 64, -3), new BlockPos(-6, 64, -9)), "Old quarry");
        BlockPos post = new BlockPos(2, 64, -3);
        hold(player, "boundary_marker", 1);
        useOn(player, post.below(), Direction.UP);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        useOn(player, post, Direction.NORTH);
        MarkerMenu rename = assertInstanceOf(MarkerMenu.class, player.containerMenu);
        player.connection.receive(new MarkerNetworking.Rename(rename.containerId, rename.markerId, rename.revision, "North post"));
        assertEquals(MESSAGE + "marker_saved", lastMessage(player));
        player.getServer().saveAll();

        ServerPlayer back = HostTestSupport.start(world).joinPlayer("Surveyor");
        ServerLevel level = back.serverLevel();
        assertEquals("Old quarry", SurveyWorldData.get(level).entries().iterator().next().area().name());
        MarkerBlockEntity marker = assertInstanceOf(MarkerBlockEntity.class, level.getBlockEntity(post));
        assertEquals("North post", marker.label());
        assertEquals(back.getUUID(), marker.saveWithoutMetadata(level.registryAccess())
                .getCompound("MeasurementMarker").getUUID("Author"));
    }
}
