/*
 * Checks devices put down as a pile block. Sneaking with a device places it, a pile holds at most
 * two, and an empty, non-sneaking hand takes back the last one added. The held item and the pile's
 * contents survive a save and a second server start over the same folder. Breaking the pile drops
 * what is left as item entities.
 */
package ai.ralbevik.measurement.platform;

import static ai.ralbevik.measurement.HostTestSupport.hold;
import static ai.ralbevik.measurement.HostTestSupport.lastMessage;
import static ai.ralbevik.measurement.HostTestSupport.useOn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.ralbevik.measurement.HostTestSupport;
import ai.ralbevik.measurement.MeasurementMod;

import java.nio.file.Path;
import java.util.stream.StreamSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DevicesTest {
    private static final String MESSAGE = "message.haibaras_traverse.";
    @TempDir
    Path world;

    @Test
    void devicesArePutDownPiledTakenBackAndKeptOverARestart() {
        ServerPlayer player = HostTestSupport.start(world).joinPlayer("Walker");
        ServerLevel level = player.serverLevel();
        BlockPos pile = new BlockPos(2, 64, 1);
        // Sneaking makes use on a block place the held device instead of using it.
        player.setShiftKeyDown(true);
        hold(player, "survey_pen", 1);
        useOn(player, pile.below(), Direction.UP);
        assertTrue(level.getBlockState(pile).is(MeasurementMod.PLACED_DEVICES.get()));
        assertTrue(player.getMainHandItem().isEmpty());
        hold(player, "field_radio", 1);
        useOn(player, pile.below(), Direction.UP);
        hold(player, "map_tablet", 1);
        // A third device aimed at the pile itself reports the pile full, and COUNT stays at 2.
        useOn(player, pile, Direction.UP);
        assertEquals(MESSAGE + "device_stack_full", lastMessage(player));
        assertEquals(2, level.getBlockState(pile).getValue(PlacedDevicesBlock.COUNT));

        player.setShiftKeyDown(false);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // With an empty hand and no sneaking, use takes back the radio, the second device added,
        // and leaves the pen.
        useOn(player, pile, Direction.UP);
        assertInstanceOf(FieldRadioItem.class, player.getMainHandItem().getItem());
        player.getServer().saveAll();

        // A second server start over the same folder loads what saveAll wrote.
        MinecraftServer restarted = HostTestSupport.start(world);
        ServerPlayer back = restarted.joinPlayer("Walker");
        ServerLevel reloaded = back.serverLevel();
        assertInstanceOf(FieldRadioItem.class, back.getMainHandItem().getItem());
        PlacedDevicesBlockEntity devices = assertInstanceOf(PlacedDevicesBlockEntity.class, reloaded.getBlockEntity(pile));
        // The pen is still the first item in the pile.
        assertInstanceOf(SurveyPenItem.class, devices.items().get(0).getItem());
        back.gameMode.destroyBlock(pile);
        assertTrue(reloaded.getBlockState(pile).isAir());
        // Breaking the pile drops the pen as an item entity.
        assertTrue(StreamSupport.stream(reloaded.getAllEntities().spliterator(), false)
                .anyMatch(entity -> entity instanceof ItemEntity item && item.getItem().getItem() instanceof SurveyPenItem));
    }
}
