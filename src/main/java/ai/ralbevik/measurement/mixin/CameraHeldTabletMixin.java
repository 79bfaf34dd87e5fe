/*
 * Injects at the start of the held-item layer render. When the entity has an active photo pose and
 * the stack is a map tablet, it draws the tablet itself and cancels the rest of the arm-item
 * render; otherwise it returns and the normal path runs. The pose weight from PhotoClient blends
 * the tablet's offset and pitch, and the frame's portrait flag turns it a quarter turn. Push and
 * pop bracket every transform, so the shared pose stack is left as it was.
 */
package ai.ralbevik.measurement.mixin;

import ai.ralbevik.measurement.client.PhotoClient;
import ai.ralbevik.measurement.core.PhotoFormat;
import ai.ralbevik.measurement.platform.MapTabletItem;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Renders a held map tablet in front of the player while a photo pose is active. */
@Mixin(ItemInHandLayer.class)
public abstract class CameraHeldTabletMixin {
    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void traverseTablet(
        LivingEntity player,
        ItemStack stack,
        ItemDisplayContext context,
        HumanoidArm arm,
        PoseStack pose,
        MultiBufferSource buffers,
        int light,
        CallbackInfo callback
    ) {
        PhotoClient.Pose state = PhotoClient.pose(player.getUUID());
        if (state == null || !(stack.getItem() instanceof MapTabletItem)) {
            return;
        }
        pose.pushPose();
        float t = state.weight();
        // Weight 0 puts the tablet at (0, 0.55, -0.25); weight 1 moves it to (0, 0.10, -0.67),
        // lower and further out.
        pose.translate(0.0, 0.55 - t * 0.45, -0.25 - t * 0.42);
        // Turns by the head's yaw relative to the body, so the tablet follows where the head
        // faces.
        pose.mulPose(Axis.YP.rotationDegrees(player.getYHeadRot() - player.yBodyRot));
        pose.mulPose(Axis.XP.rotationDegrees(player.getXRot() * t));
        pose.mulPose(Axis.XP.rotationDegrees(180f));
        // state.frame() indexes Frame.values(), so it must be a valid ordinal.
        if (PhotoFormat.Frame.values()[state.frame()].portrait()) {
            pose.mulPose(Axis.ZP.rotationDegrees(90f));
        }
        pose.scale(1.05f, 1.05f, 1.05f);
        pose.mulPose(Axis.YP.rotationDegrees(-90f));
        pose.translate(0.0, -0.125, 0.0);
        Minecraft.getInstance().getItemRenderer().renderStatic(
            player, stack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, false,
            pose, buffers, player.level(), light, OverlayTexture.NO_OVERLAY, player.getId()
        );
        pose.popPose();
        callback.cancel();
    }
}
