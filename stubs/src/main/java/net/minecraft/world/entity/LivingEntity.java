// Stand-in for the host game: an entity with hands.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    /** The hand of the last swing. */
    public InteractionHand swingingArm;

    /** The body's rotation, now and in the previous tick. */
    public float yBodyRot, yBodyRotO;

    protected LivingEntity(Level level) {
        super(level);
    }

    public abstract ItemStack getItemInHand(InteractionHand hand);

    public abstract void setItemInHand(InteractionHand hand, ItemStack stack);

    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }
    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
    public float getYHeadRot() { return getYRot(); }

    /** How far the swing has gone, 0 to 1; no swing animates here. */
    public float getAttackAnim(float partialTick) { return 0; }
}
