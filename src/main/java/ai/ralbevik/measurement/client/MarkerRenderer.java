/*
 * Block entity renderer that draws a marker's label as centered text on both faces, skipping blank
 * labels. It wraps the label at 72 font units and derives one scale from the widest line and the
 * line count. Each of the two passes rotates to the block's facing, turns 180° for the back face,
 * and offsets slightly outward before drawing.
 */
package ai.ralbevik.measurement.client;

import ai.ralbevik.measurement.platform.MarkerBlock;
import ai.ralbevik.measurement.platform.MarkerBlockEntity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Two-sided text label on a marker, scaled to the marker's width. */
public final class MarkerRenderer implements BlockEntityRenderer<MarkerBlockEntity> {
    private final Font font;
    public MarkerRenderer(BlockEntityRendererProvider.Context context) { font = context.getFont(); }
    @Override public void render(MarkerBlockEntity marker, float partialTick, PoseStack pose, MultiBufferSource buffer, int light, int overlay) {
        if (marker.label().isBlank()) return;
        List<FormattedCharSequence> lines = font.split(Component.literal(marker.label()), 72);
        int width = lines.stream().mapToInt(font::width).max().orElse(1);
        // The scale fits the widest line into 0.55 and the block of lines into 0.27, capped at
        // 0.024. For a 30-unit single line, 0.55/30 ≈ 0.018 and 0.27/10 = 0.027, so 0.018 wins; a
        // 10-unit line hits the 0.024 cap.
        float scale = Math.min(.024f, Math.min(.55f / Math.max(1, width), .27f / Math.max(9, lines.size()*10)));
        for (int side = 0; side < 2; side++) {
            pose.pushPose();
            pose.translate(.5, .29375, .5);
            pose.mulPose(Axis.YP.rotationDegrees(180 - marker.getBlockState().getValue(MarkerBlock.FACING).toYRot()));
            pose.mulPose(Axis.YP.rotationDegrees(side * 180));
            // Pushes the text 0.043 out from the center along the face normal, so each side sits
            // in front of its surface.
            pose.translate(0, 0, .043125);
            // Y is scaled negatively because font coordinates grow downward; without the flip the
            // text would be upside down.
            pose.scale(scale, -scale, scale);
            for (int i = 0; i < lines.size(); i++) {
                var line = lines.get(i);
                // Each line is centered horizontally, and the stack is centered vertically: two
                // lines start at y = -10 and 0. Polygon offset keeps the glyphs from flickering
                // against the marker face.
                font.drawInBatch(line, -font.width(line)/2f, i*10 - lines.size()*5, 0xFFF5E2, false, pose.last().pose(), buffer, Font.DisplayMode.POLYGON_OFFSET, 0, light);
            }
            pose.popPose();
        }
    }
    @Override public int getViewDistance() { return 32; }
}
