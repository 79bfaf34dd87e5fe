package ai.ralbevik.measurement.client;

import static ai.ralbevik.measurement.HostTestSupport.attachClient;
import static ai.ralbevik.measurement.HostTestSupport.hold;
import static ai.ralbevik.measurement.HostTestSupport.tick;
import static ai.ralbevik.measurement.HostTestSupport.useOn;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import ai.ralbevik.measurement.HostTestSupport;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.file.Path;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientLightsTest {
    @TempDir
    Path world;

    /** Draws one quad of the item's art at (x, y, z); returns the red factor and the block and sky light drawn. */
    private static float[] draw(ItemStack stack, String art, float x, float y, float z, int light) {
        int[] vertices = new int[32];
        for (int v = 0; v < 32; v += 8) {
            vertices[v] = Float.floatToIntBits(x);
            vertices[v + 1] = Float.floatToIntBits(y);
            vertices[v + 2] = Float.floatToIntBits(z);
        }
        BakedQuad quad = new BakedQuad(vertices, -1, Direction.NORTH,
                new TextureAtlasSprite(ResourceLocation.fromNamespaceAndPath("haibaras_traverse", "art/" + art)), true);
        float[] drawn = new float[3];
        DeviceEmission.draw(new VertexConsumer() {
            @Override public void putBulkData(PoseStack.Pose pose, BakedQuad q, float red, float green, float blue, float alpha, int l, int overlay, boolean color) {
                drawn[0] = red; drawn[1] = LightTexture.block(l); drawn[2] = LightTexture.sky(l);
            }
        }, new PoseStack().last(), quad, 1F, 1F, 1F, 1F, light, OverlayTexture.NO_OVERLAY, true, stack);
        return drawn;
    }

    @Test
    void aPenClickLightsTheMatchingArtPartUntilItsMarkerRunsOut() {
        ServerPlayer player = HostTestSupport.start(world).joinPlayer("Surveyor");
        attachClient(player);
        BlockPos stake = new BlockPos(3, 64, 3);
        hold(player, "survey_stake", 1);
        useOn(player, stake.below(), Direction.UP);
        ItemStack pen = hold(player, "survey_pen", 1);
        useOn(player, stake, Direction.UP);
        int dim = LightTexture.pack(3, 8);
        // The pen's white light (feedback state 1) holds (.49, .52, .468), its green one (.49, .45, .468);
        // the tablet's screen (.5, .5, .426) is always lit.
        assertArrayEquals(new float[] {1F, 15, 15}, draw(pen, "survey_pen", .49F, .52F, .468F, dim));
        assertArrayEquals(new float[] {.42F, 3, 8}, draw(pen, "survey_pen", .49F, .45F, .468F, dim));
        assertArrayEquals(new float[] {1F, 9, 8}, draw(hold(player, "map_tablet", 1), "map_tablet", .5F, .5F, .426F, dim));
        for (int i = 0; i < 25; i++) tick(player.getServer());
        assertArrayEquals(new float[] {.42F, 3, 8}, draw(pen, "survey_pen", .49F, .52F, .468F, dim));
    }
}
