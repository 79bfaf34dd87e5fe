/*
 * Replaces the first-person hand rendering for the map tablet, survey pen and field radio with
 * custom arm and item poses. `render` filters the event and picks one of three layouts. A tablet
 * in the main hand with an empty offhand goes to `renderCenteredTablet`, and a pen or radio goes
 * to `renderSingleDevice`; both cancel the event so the default hand is not drawn. Any other
 * tablet case draws only a swinging arm inline. Every path pushes and pops the event's
 * `PoseStack`, and `drawArm` is the shared step that turns a palm position into a posed player
 * arm.
 */
package ai.ralbevik.measurement.client;

import ai.ralbevik.measurement.platform.FieldRadioItem;
import ai.ralbevik.measurement.platform.MapTabletItem;
import ai.ralbevik.measurement.platform.SurveyPenItem;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;

/** Draws the first-person hands holding the survey devices. */
@EventBusSubscriber(modid = "haibaras_traverse", value = Dist.CLIENT)
public final class DeviceHandsRenderer {
    private DeviceHandsRenderer() {
    }

    // ------------------------------------------------------------------
    // Player-model arm coordinates. Positive X is toward the player's
    // right shoulder.
    // ------------------------------------------------------------------

    private static final double PALM_X = 0.345, PALM_Y = -0.52, TABLET_Y = -0.25,
            TABLET_Z = -1.18;

    /**
     * Entry point for each hand's render event. Items other than the three devices, or an
     * invisible or spectating player, return without cancelling, so the default rendering runs.
     */
    @SuppressWarnings("deprecation")
    @SubscribeEvent
    public static void render(RenderHandEvent event) {
        // No hands are drawn while a photo is being taken.
        if (PhotoClient.active) {
            // Cancelling suppresses both the default hands and every layout below while the photo
            // flag is set.
            event.setCanceled(true);
            return;
        }
        var minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        Item item = event.getItemStack().getItem();
        var tablet = item instanceof MapTabletItem;
        if (player == null || player.isInvisible() || player.isSpectator() || (!tablet && !(item instanceof SurveyPenItem) && !(item instanceof FieldRadioItem)))
            return;
        // The pattern binding gives the `PlayerRenderer` needed for
        // `renderRightHand`/`renderLeftHand`; any other renderer type leaves the default drawing
        // in place.
        if (!(minecraft.getEntityRenderDispatcher().getRenderer(player) instanceof PlayerRenderer renderer))
            return;

        // The offhand maps to the arm opposite the main arm, so a left-handed player's offhand is
        // drawn as the right arm.
        var arm = event.getHand() == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
        // The centered layout draws both arms, so it is used only when the tablet is in the main
        // hand and nothing occupies the offhand.
        if (tablet && event.getHand() == InteractionHand.MAIN_HAND && player.getOffhandItem().isEmpty()) { renderCenteredTablet(event, renderer, player, arm); event.setCanceled(true); return; }
        if (!tablet) { renderSingleDevice(event, renderer, player, arm, item instanceof SurveyPenItem); event.setCanceled(true); return; }
        // `side` is +1 for the right arm and -1 for the left, mirroring every X offset and the
        // sign of each rotation.
        int side = arm == HumanoidArm.RIGHT ? 1 : -1;
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        float swing = event.getSwingProgress();
        // Taking the square root speeds up the start of the swing: at swing 0.25, `eased` is 0.5,
        // so `arc` = sin(π/2) = 1 is already at its peak, while `horizontal` = sin(0.25π) ≈ 0.71.
        float eased = Mth.sqrt(swing), arc = Mth.sin(eased * Mth.PI), horizontal = Mth.sin(swing * Mth.PI);
        pose.translate(side * (-0.40F * arc), 0.20F * Mth.sin(eased * Mth.TWO_PI), -0.20F * horizontal);
        // Equip progress lowers the arm; at progress 1 it sits 0.6 below `PALM_Y`.
        pose.translate(side * 0.56, PALM_Y - event.getEquipProgress() * 0.6, -0.72);
        // At rest this 45° yaw is undone by the -45° yaw below, leaving only the pitch and roll
        // from the swing; mid-swing the yaw shrinks by up to 20°.
        pose.mulPose(Axis.YP.rotationDegrees(side * (45.0F - Mth.sin(swing * swing * Mth.PI) * 20.0F)));
        pose.mulPose(Axis.ZP.rotationDegrees(side * -20 * Mth.sin(eased * Mth.PI)));
        pose.mulPose(Axis.XP.rotationDegrees(-80.0F * Mth.sin(eased * Mth.PI)));
        pose.mulPose(Axis.YP.rotationDegrees(side * -45));
        if (tablet) { drawArm(event, renderer, player, arm, side*0.17, -0.03, -0.29); }
        else { drawArm(event, renderer, player, arm, side * (item instanceof SurveyPenItem ? 0.015 : -0.045), item instanceof SurveyPenItem ? 0.005 : -0.025, -0.30); }
        // Popping restores the event's pose for whatever renders after this handler.
        pose.popPose();
    }

    /**
     * Draws one arm and the held pen or radio in the same swing-adjusted pose, so the item follows
     * the arm. `pen` only chooses slightly different offsets.
     */
    private static void renderSingleDevice(RenderHandEvent event, PlayerRenderer renderer, AbstractClientPlayer player, HumanoidArm arm, boolean pen) {
        var minecraft = Minecraft.getInstance();
        int side = arm == HumanoidArm.RIGHT ? 1 : -1;
        PoseStack pose = event.getPoseStack();
        // `arc` is 0 at the start and end of a swing and 1 at swing 0.25.
        float arc = Mth.sin(Mth.sqrt(event.getSwingProgress()) * Mth.PI);
        pose.pushPose();
        // At full `arc` the arm moves 0.10 toward the screen center and 0.04 upward.
        pose.translate(side * (pen ? 0.45 : 0.48) - side * 0.10 * arc,
                -0.38 - event.getEquipProgress() * 0.6 + 0.04 * arc, pen ? -0.91 : -0.95);
        pose.mulPose(Axis.ZP.rotationDegrees(side * -8 * arc));
        pose.mulPose(Axis.XP.rotationDegrees(-12.0F * arc));
        // `drawArm` pushes and pops its own pose, so the item below is placed in this method's
        // pose, not the arm's tilted one.
        drawArm(event, renderer, player, arm, side * (pen ? -0.035 : 0.00),
                pen ? -0.08 : -0.14, 0.015);
        // The left-hand flag mirrors the item model. The player id is passed as the seed for model
        // selection.
        minecraft.getItemRenderer().renderStatic(player, event.getItemStack(),
                arm == HumanoidArm.RIGHT ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                arm == HumanoidArm.LEFT, pose, event.getMultiBufferSource(), minecraft.level,
                event.getPackedLight(), OverlayTexture.NO_OVERLAY, player.getId());
        pose.popPose();
    }

    /**
     * Holds the tablet with both arms at fixed mirrored palm positions, ±`PALM_X`. `arm` only sets
     * the sign of the small swing offsets and the item's X nudge.
     */
    private static void renderCenteredTablet(RenderHandEvent event, PlayerRenderer renderer, AbstractClientPlayer player, HumanoidArm arm) {
        var minecraft = Minecraft.getInstance();
        int side = arm == HumanoidArm.RIGHT ? 1 : -1;
        PoseStack pose = event.getPoseStack();
        float arc = Mth.sin(Mth.sqrt(event.getSwingProgress()) * Mth.PI);
        pose.pushPose();
        // The whole group, both arms and the tablet, sinks with equip progress and shifts slightly
        // on swing.
        pose.translate(-side * 0.08 * arc, -event.getEquipProgress() * 0.6 + 0.035 * arc, -0.06 * arc);
        pose.mulPose(Axis.ZP.rotationDegrees(side * 4 * arc));
        drawArm(event, renderer, player, HumanoidArm.RIGHT, PALM_X, PALM_Y, TABLET_Z);
        drawArm(event, renderer, player, HumanoidArm.LEFT, -PALM_X, PALM_Y, TABLET_Z);
        // The inner push keeps the tablet's offset from carrying over to the outer pop.
        pose.pushPose(); pose.translate(side * 1.25 / 16.0, -0.4375, -0.8674999999999999);
        minecraft.getItemRenderer().renderStatic(player, event.getItemStack(), arm == HumanoidArm.RIGHT ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND, arm == HumanoidArm.LEFT, pose, event.getMultiBufferSource(), minecraft.level, event.getPackedLight(), OverlayTexture.NO_OVERLAY, player.getId()); pose.popPose();
        pose.popPose();
    }

    /**
     * Translates to the given palm point, then tilts the arm by 25° roll (mirrored per side) and
     * -65° pitch. The following shift of 3/8 sideways and -0.75 down is applied in that rotated
     * frame, so changing the rotation order moves the arm.
     */
    private static void drawArm(RenderHandEvent event, PlayerRenderer renderer, AbstractClientPlayer player, HumanoidArm arm, double x, double y, double z) {
        PoseStack pose = event.getPoseStack();
        int side = arm == HumanoidArm.RIGHT ? 1 : -1;
        pose.pushPose();
        pose.translate(x, y, z);
        pose.mulPose(Axis.ZP.rotationDegrees(side * 25));
        pose.mulPose(Axis.XP.rotationDegrees(-65.0F));
        pose.translate(side * (arm == HumanoidArm.RIGHT ? 3.0F / 8 : 3.0F / 8), -0.75, 0);
        if (arm == HumanoidArm.RIGHT) {
            renderer.renderRightHand(pose, event.getMultiBufferSource(), event.getPackedLight(), player);
        } else {
            renderer.renderLeftHand(pose, event.getMultiBufferSource(), event.getPackedLight(), player);
        }
        pose.popPose();
    }
}
