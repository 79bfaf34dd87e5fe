/*
 * Draws the items stored in a placed-devices block as an arrangement that turns with the block's
 * facing. Each item's position, angles and scale come from DeviceLayout, which is computed from
 * the kinds of all stacks in the pile.
 */
package ai.ralbevik.measurement.client;

import ai.ralbevik.measurement.core.DeviceLayout;
import ai.ralbevik.measurement.core.DeviceStacks;
import ai.ralbevik.measurement.platform.DevicePlacement;
import ai.ralbevik.measurement.platform.PlacedDevicesBlock;
import ai.ralbevik.measurement.platform.PlacedDevicesBlockEntity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class PlacedDevicesRenderer implements BlockEntityRenderer<PlacedDevicesBlockEntity> {
    private final ItemRenderer items;

    public PlacedDevicesRenderer(BlockEntityRendererProvider.Context context) {
        this.items = context.getItemRenderer();
    }

    @Override
    public void render(
        PlacedDevicesBlockEntity pile,
        float partialTick,
        PoseStack pose,
        MultiBufferSource buffers,
        int light,
        int overlay
    ) {
        List<ItemStack> stacks = pile.getItems();
        List<DeviceStacks.Kind> kinds = stacks.stream().map(DevicePlacement::kind).toList();
        // If any stack has no kind, the whole pile is left undrawn, because the layout needs the
        // full list of kinds.
        if (kinds.stream().anyMatch(k -> k == null)) return;
        List<DeviceLayout.Pose> layout = DeviceLayout.poses(kinds);
        pose.pushPose();
        // Rotation by the block's facing is applied about the block's centre, so the whole layout
        // turns without leaving the block's space.
        pose.translate(.5, 0, .5);
        pose.mulPose(Axis.YP.rotationDegrees(-pile.getBlockState().getValue(PlacedDevicesBlock.FACING).toYRot()));
        pose.translate(-.5, 0, -.5);
        for (int i = 0; i < stacks.size(); i++) {
            DeviceLayout.Pose p = layout.get(i);
            pose.pushPose();
            // Layout values are in sixteenths of a block; each item is moved, turned by yaw,
            // tilted about X, then scaled, in that order.
            pose.translate(p.x() / 16.0, p.y() / 16.0, p.z() / 16.0);
            pose.mulPose(Axis.YP.rotationDegrees((float) p.yaw()));
            pose.mulPose(Axis.XP.rotationDegrees((float) p.tilt()));
            pose.scale((float) p.scale(), (float) p.scale(), (float) p.scale());
            // This lift comes after scaling, so it is half a unit in the item's scaled, rotated
            // space.
            pose.translate(0, .5, 0);
            // The seed adds the index to the block position truncated to an int, so items in the
            // pile get different seeds.
            items.renderStatic(
                stacks.get(i),
                ItemDisplayContext.NONE,
                light,
                overlay,
                pose,
                buffers,
                pile.getLevel(),
                (int) pile.getBlockPos().asLong() + i
            );
            pose.popPose();
        }
        pose.popPose();
    }
}
