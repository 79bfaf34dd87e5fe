// Stand-in for the host game: posted on the game bus before a first-person hand is drawn; cancelling skips it.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * A cancellable event for drawing a first-person hand; unlike the loader's event, this stub
 * carries no partial tick and no interpolated pitch.
 */
public class RenderHandEvent extends Event implements ICancellableEvent {
    private final InteractionHand hand;
    private final PoseStack poseStack;
    private final MultiBufferSource buffers;
    private final int packedLight;
    private final float swingProgress, equipProgress;
    private final ItemStack stack;

    public RenderHandEvent(InteractionHand hand, PoseStack poseStack, MultiBufferSource buffers, int packedLight, float swingProgress, float equipProgress, ItemStack stack) {
        this.hand = hand; this.poseStack = poseStack; this.buffers = buffers; this.packedLight = packedLight;
        this.swingProgress = swingProgress; this.equipProgress = equipProgress; this.stack = stack;
    }

    public InteractionHand getHand() { return hand; }

    public PoseStack getPoseStack() { return poseStack; }

    public MultiBufferSource getMultiBufferSource() { return buffers; }

    public int getPackedLight() { return packedLight; }

    public float getSwingProgress() { return swingProgress; }

    public float getEquipProgress() { return equipProgress; }

    public ItemStack getItemStack() { return stack; }
}
