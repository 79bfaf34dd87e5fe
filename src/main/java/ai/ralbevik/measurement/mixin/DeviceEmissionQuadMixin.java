package ai.ralbevik.measurement.mixin;

import ai.ralbevik.measurement.client.DeviceEmission;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Sends every item quad through DeviceEmission, so the art lights follow the device's feedback. */
@Mixin(ItemRenderer.class)
public abstract class DeviceEmissionQuadMixin {
    /**
     * Cancellable at HEAD, so the vanilla quad loop is replaced entirely. The tint is the one
     * vanilla gives: the item colour for tinted quads of a non-empty stack, otherwise white.
     */
    @Inject(method = "renderQuadList", at = @At("HEAD"), cancellable = true)
    private void traverseEmission(
        PoseStack pose,
        VertexConsumer out,
        List<BakedQuad> quads,
        ItemStack stack,
        int light,
        int overlay,
        CallbackInfo callback
    ) {
        PoseStack.Pose last = pose.last();
        for (BakedQuad quad : quads) {
            int tint = !stack.isEmpty() && quad.isTinted()
                ? Minecraft.getInstance().getItemColors().getColor(stack, quad.getTintIndex()) : -1;
            // ARGB channels as 0..1 floats; the last flag keeps the quad's own vertex colours.
            DeviceEmission.draw(out, last, quad, (tint >> 16 & 255) / 255f, (tint >> 8 & 255) / 255f,
                (tint & 255) / 255f, (tint >>> 24) / 255f, light, overlay, true, stack);
        }
        callback.cancel();
    }
}
