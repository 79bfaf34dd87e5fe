// Stand-in for the host game: draws players and their first-person arms (nothing is drawn here).
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;

public class PlayerRenderer extends EntityRenderer<AbstractClientPlayer> {
    public void renderRightHand(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player) {}

    public void renderLeftHand(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player) {}
}
