/*
 * Walks a whole survey on a hosted server: placing stakes, outlining them with the pen, saving the
 * area through the form, refusing an overlapping second area, and reloading after a restart. The
 * pen keeps its points, a Closed flag and references to saved areas in its item data, which the
 * test reads through PenData. These follow the same add, undo, duplicate and close results that
 * SurveySelection gives.
 */
package ai.ralbevik.measurement.platform;

import static ai.ralbevik.measurement.HostTestSupport.hold;
import static ai.ralbevik.measurement.HostTestSupport.lastMessage;
import static ai.ralbevik.measurement.HostTestSupport.survey;
import static ai.ralbevik.measurement.HostTestSupport.use;
import static ai.ralbevik.measurement.HostTestSupport.useOn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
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
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SurveyingTest {
    private static final String MESSAGE = "message.haibaras_traverse.";
    @TempDir
    Path world;

    @Test
    void penOutlinesStakesAndTheSavedRegionKeepsOthersOutAndSurvivesARestart() {
        ServerPlayer player = HostTestSupport.start(world).joinPlayer("Surveyor");
        ServerLevel level = player.serverLevel();
        List<BlockPos> stakes = List.of(new BlockPos(3, 64, 3), new BlockPos(9, 64, 3), new BlockPos(6, 64, 9));
        hold(player, "survey_stake", 3);
        // Using the held stakes on the blocks below puts one at each of the three positions.
        for (BlockPos stake : stakes) useOn(player, stake.below(), Direction.UP);
        assertTrue(stakes.stream().allMatch(stake -> level.getBlockState(stake).is(MeasurementMod.SURVEY_STAKE.get())));
        ItemStack pen = hold(player, "survey_pen", 1);
        for (BlockPos stake : stakes) useOn(player, stake, Direction.UP);
        assertEquals(MESSAGE + "pen_added", lastMessage(player));
        // Clicking the last stake again undoes it, leaving only the first two points on the pen.
        useOn(player, stakes.get(2), Direction.UP);
        assertEquals(MESSAGE + "pen_undone", lastMessage(player));
        assertEquals(stakes.subList(0, 2), PenData.points(PenData.read(pen)));
        useOn(player, stakes.get(2), Direction.UP);
        // Re-adding the third stake and then clicking the middle one gives a duplicate, not an
        // undo.
        useOn(player, stakes.get(1), Direction.UP);
        assertEquals(MESSAGE + "pen_duplicate", lastMessage(player));
        // Clicking the first stake with three stakes in the ring closes it.
        useOn(player, stakes.get(0), Direction.UP);
        assertEquals(MESSAGE + "pen_closed", lastMessage(player));
        assertTrue(PenData.read(pen).getBoolean("Closed"));

        // Using the pen with a closed ring opens the survey form.
        use(player);
        SurveyMenu form = assertInstanceOf(SurveyMenu.class, player.containerMenu);
        // The action carries the form's own id, pen id and revision, so it matches the open form.
        player.connection.receive(new SurveyNetworking.Action(form.containerId, form.penId, form.revision, 0, "North field",
                "Farm", SurveyData.Policy.ALLOW.name(), false, true));
        assertEquals(MESSAGE + "survey_saved", lastMessage(player));
        // Saving removes the stake blocks.
        assertTrue(stakes.stream().allMatch(stake -> level.getBlockState(stake).isAir()));
        SurveyWorldData.Entry saved = SurveyWorldData.get(level).entries().iterator().next();
        assertEquals("North field", saved.area().name());
        List<PenData.AreaReference> references = List.of(new PenData.AreaReference(saved.area().id(), "minecraft:overworld"));
        // The pen now refers to the saved area by id and dimension.
        assertEquals(references, PenData.references(PenData.read(pen)));

        // This triangle covers (5.5, 5.5), which also lies inside the first one, so it is refused
        // as an overlap and only one area stays saved.
        survey(player, pen, List.of(new BlockPos(5, 64, 5), new BlockPos(14, 64, 5), new BlockPos(14, 64, 14)), "East field");
        assertEquals(MESSAGE + "survey_overlap", lastMessage(player));
        assertEquals(1, SurveyWorldData.get(level).entries().size());
        player.getServer().saveAll();

        ServerPlayer back = HostTestSupport.start(world).joinPlayer("Surveyor");
        assertEquals(saved, SurveyWorldData.get(back.serverLevel()).entries().iterator().next());
        // After a second server start, the saved area and the pen's references come back equal.
        assertEquals(references, PenData.references(PenData.read(back.getMainHandItem())));
    }
}
