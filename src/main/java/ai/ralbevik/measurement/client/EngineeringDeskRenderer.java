/*
 * Block entity renderer for the engineering desk. `render` rotates the whole frame about the block
 * center to match the desk's facing. It then draws each slot's display item at positions from
 * `ArtDockLayout` and, when the `LIT` state is set, emits the lamp quads. Docked items and lamp
 * quads may extend past the block, so the render box is enlarged by one block on every side to
 * keep them from being culled.
 */
package ai.ralbevik.measurement.client;

import ai.ralbevik.measurement.core.ArtDockLayout;
import ai.ralbevik.measurement.platform.EngineeringDeskBlock;
import ai.ralbevik.measurement.platform.EngineeringDeskBlockEntity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/** Renders the desk's three display docks and its lamp. */
public final class EngineeringDeskRenderer implements BlockEntityRenderer<EngineeringDeskBlockEntity> {
    private final ItemRenderer items;
    public EngineeringDeskRenderer(BlockEntityRendererProvider.Context context) { items = context.getItemRenderer(); }

    /**
     * Inflating by 1.0 on every axis turns the 1×1×1 block box into a 3×3×3 box centered on it.
     */
    @Override public AABB getRenderBoundingBox(EngineeringDeskBlockEntity e) { return new AABB(e.getBlockPos()).inflate(1.0, 1.0, 1.0); }
    @Override public void render(EngineeringDeskBlockEntity desk, float delta, PoseStack pose, MultiBufferSource buffer, int light, int overlay) {
        // Without a level nothing is drawn; `dock` later passes this level to the item renderer.
        if (desk.getLevel() == null) return;
        // Rotating about the center: translate to (0.5, 0, 0.5), yaw by 180 minus the facing's Y
        // rotation, then translate back. A facing whose `toYRot` is 180 gives no rotation.
        pose.pushPose(); pose.translate(0.5, 0, 0.5); pose.mulPose(Axis.YP.rotationDegrees(180 - desk.getBlockState().getValue(EngineeringDeskBlock.FACING).toYRot())); pose.translate(-0.5, 0, -0.5);
        for (int s = 0; s < EngineeringDeskBlockEntity.SLOTS; s++) dock(desk, s, pose, buffer, light, overlay);
        if (desk.getBlockState().getValue(EngineeringDeskBlock.LIT)) lamp(pose, buffer, overlay);
        pose.popPose();
    }

    // Draws the lit lamp quads at full brightness, independent of world light.
    private void lamp(PoseStack pose, MultiBufferSource buffer, int overlay) {
        // Each `LAMP` row holds eight floats: a position, sprite-local U and V that `getU`/`getV`
        // map into the block atlas, and a normal. Light 0xF000F0 is the maximum packed block and
        // sky light.
        var atlas = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS);
        TextureAtlasSprite sprite = atlas.apply(ResourceLocation.fromNamespaceAndPath("haibaras_traverse", "art/engineering_desk"));
        VertexConsumer out = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        for (float[] v : ArtLightParts.LAMP) out.addVertex(pose.last(), v[0], v[1], v[2])
                .setColor(255, 239, 207, 0xFF).setUv(sprite.getU(v[3]), sprite.getV(v[4]))
                .setOverlay(overlay).setLight(0xF000F0).setNormal(pose.last(), v[5], v[6], v[7]);
    }

    private void dock(EngineeringDeskBlockEntity desk, int slot, PoseStack pose, MultiBufferSource buffer, int light, int overlay) {
        ItemStack item = desk.visual(slot); if (item.isEmpty()) return;
        // Layout coordinates are in sixteenths of a block, so they are divided by 16. The -90°
        // pitch lays the item flat, and the following 0.5 shift is applied in that rotated frame.
        pose.pushPose(); var d = ArtDockLayout.dock(slot); pose.translate(d.x()/16.0, d.y()/16.0, d.z()/16.0); pose.mulPose(Axis.XP.rotationDegrees(-90)); pose.translate(0,.5,0);
        // The slot index is passed as the model seed, giving each dock a distinct seed.
        items.renderStatic(item, ItemDisplayContext.NONE, light, overlay, pose, buffer, desk.getLevel(), slot);
        pose.popPose();
    }
    @Override public int getViewDistance() { return 32; }
}
