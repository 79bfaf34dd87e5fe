/*
 * Runs after the player model sets up its animation. When PhotoClient has a pose for the entity,
 * it blends each arm's rotations toward a camera-holding target by the pose weight and then copies
 * the arms onto the sleeves. Weight 0 keeps the vanilla angles and weight 1 replaces them. The
 * targets follow the head's pitch and yaw, so the arms track where the head looks.
 */
package ai.ralbevik.measurement.mixin;

import ai.ralbevik.measurement.client.PhotoClient;
import ai.ralbevik.measurement.core.PhotoFormat;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Blends both arms into a camera-holding pose while a photo pose is active. */
@Mixin(PlayerModel.class)
public abstract class CameraPlayerModelMixin {
    @Inject(
        method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
        at = @At("TAIL")
    )
    private void traverseCameraPose(
        LivingEntity entity,
        float walkAnimationPos,
        float walkAnimationSpeed,
        float ageInTicks,
        float netHeadYaw,
        float headPitch,
        CallbackInfo callback
    ) {
        PhotoClient.Pose state = PhotoClient.pose(entity.getUUID());
        if (state == null) {
            return;
        }
        PlayerModel<?> model = (PlayerModel<?>) (Object) this;
        float t = state.weight();
        // Portrait frames add 0.16 to the spread of the arms' yaw and to the left arm's pitch
        // offset.
        float wide = PhotoFormat.Frame.values()[state.frame()].portrait() ? 0.16f : 0f;
        model.rightArm.xRot = Mth.lerp(t, model.rightArm.xRot, -1.30f + model.head.xRot);
        model.leftArm.xRot = Mth.lerp(t, model.leftArm.xRot, -1.30f + model.head.xRot - wide);
        model.rightArm.yRot = Mth.lerp(t, model.rightArm.yRot, model.head.yRot - 0.22f - wide);
        model.leftArm.yRot = Mth.lerp(t, model.leftArm.yRot, model.head.yRot + 0.22f + wide);
        model.rightArm.zRot = Mth.lerp(t, model.rightArm.zRot, 0.05f);
        model.leftArm.zRot = Mth.lerp(t, model.leftArm.zRot, -0.05f);
        // Sleeves are separate parts; without this copy they would keep the vanilla angles and
        // come apart from the arms.
        model.rightSleeve.copyFrom(model.rightArm);
        model.leftSleeve.copyFrom(model.leftArm);
    }
}
