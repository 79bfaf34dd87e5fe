// Stand-in for the host game: the player model's parts that animations pose.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> {
    public final ModelPart head = new ModelPart(), rightArm = new ModelPart(), leftArm = new ModelPart();
    public final ModelPart rightSleeve = new ModelPart(), leftSleeve = new ModelPart();

    public void setupAnim(T entity, float walkAnimationPos, float walkAnimationSpeed, float ageInTicks, float netHeadYaw, float headPitch) {}
}
