/*
 * Checks through the item art drawing path that a pen click lights one part of the pen's art at
 * full red and full light for a limited time, while other parts keep the dim red factor and the
 * light they are drawn with. The tablet's screen part is checked to stay at full red.
 */
package ai.ralbevik.measurement.client;

import static ai.ralbevik.measurement.HostTestSupport.attachClient;
import static ai.ralbevik.measurement.HostTestSupport.drawArt;
import static ai.ralbevik.measurement.HostTestSupport.hold;
import static ai.ralbevik.measurement.HostTestSupport.tick;
import static ai.ralbevik.measurement.HostTestSupport.useOn;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import ai.ralbevik.measurement.HostTestSupport;

import java.nio.file.Path;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientLightsTest {
    @TempDir
    Path world;

    @Test
    void aPenClickLightsTheMatchingArtPartUntilItsMarkerRunsOut() {
        ServerPlayer player = HostTestSupport.start(world).joinPlayer("Surveyor");
        attachClient(player);
        BlockPos stake = new BlockPos(3, 64, 3);
        hold(player, "survey_stake", 1);
        useOn(player, stake.below(), Direction.UP);
        ItemStack pen = hold(player, "survey_pen", 1);
        useOn(player, stake, Direction.UP);
        // Block light 3 and sky light 8, dim enough that a lit part shows as raised values.
        int dim = LightTexture.pack(3, 8);
        // The pen's white light (feedback state 1) holds (.49, .52, .468), its green one (.49, .45, .468);
        // the tablet's screen (.5, .5, .426) is always lit.
        assertArrayEquals(new float[] {1F, 15, 15}, drawArt(pen, "survey_pen", .49F, .52F, .468F, dim));
        assertArrayEquals(new float[] {.42F, 3, 8}, drawArt(pen, "survey_pen", .49F, .45F, .468F, dim));
        // The tablet's screen keeps full red and sky 8, while its block light is raised to 9.
        assertArrayEquals(new float[] {1F, 9, 8}, drawArt(hold(player, "map_tablet", 1), "map_tablet", .5F, .5F, .426F, dim));
        // After 25 ticks the white light has run out, and that part draws dim like any other.
        for (int i = 0; i < 25; i++) tick(player.getServer());
        assertArrayEquals(new float[] {.42F, 3, 8}, drawArt(pen, "survey_pen", .49F, .52F, .468F, dim));
    }
}
