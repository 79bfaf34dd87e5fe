/*
 * Wraps the submission of each baked item quad: when the quad's sprite is an art texture in the
 * haibaras_traverse namespace, it finds the first ArtLightParts entry matching the art name and
 * vertex box and adjusts light or colour before always passing the quad on to putBulkData. State-5
 * entries get at least block light 9; other entries go full bright when the stack's stored
 * feedback state selects them and are dimmed otherwise.
 */
package ai.ralbevik.measurement.client;

import ai.ralbevik.measurement.platform.DeviceFeedback;
import ai.ralbevik.measurement.platform.FeedbackSettings;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Self-illuminates only the exact baked art lights selected by workflow state. */
public final class DeviceEmission {
    public static void draw(VertexConsumer out, PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, float alpha, int light, int overlay, boolean color, ItemStack stack) {
        ResourceLocation sprite = quad.getSprite().contents().name();
        if (sprite.getNamespace().equals("haibaras_traverse") && sprite.getPath().startsWith("art/")) {
            // Dropping the four-character "art/" prefix turns "art/map_tablet" into "map_tablet"
            // for comparison with Part.item.
            String art = sprite.getPath().substring(4); boolean bright = false;
            for (ArtLightParts.Part part : ArtLightParts.PARTS) {
                if (!part.item().equals(art) || !part.contains(quad.getVertices())) continue;
                ClientLevel level = Minecraft.getInstance().level;
                // Keeps sky light and lifts block light to at least 9: block 4 becomes 9, while
                // block 12 stays 12.
                if (part.state() == 5) { light = LightTexture.pack(Math.max(9, LightTexture.block(light)), LightTexture.sky(light)); break; }
                // State stays 0, which no entry uses, unless feedback is present, its Until time
                // is later than the current game time and its Dimension equals the current
                // level's; with no level loaded, time is 0 and state stays 0.
                int state = 0; long now = level == null ? 0L : level.getGameTime();
                CompoundTag feedback = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).getUnsafe().getCompound(DeviceFeedback.KEY);
                if (level != null && feedback.getLong("Until") > now && feedback.getString("Dimension").equals(level.dimension().location().toString())) state = feedback.getInt("State");
                // A BUSY state lights the RED entry as well as any entry whose state equals it
                // exactly.
                bright = state == part.state() || (state == DeviceFeedback.BUSY && part.state() == DeviceFeedback.RED);
                // Unless reduced flashes is on, RED and BUSY blink on a ten-tick cycle: game times
                // 0 to 4 are lit, 5 to 9 dark, 10 to 14 lit again.
                if (bright && (state == DeviceFeedback.RED || state == DeviceFeedback.BUSY) && !FeedbackSettings.REDUCED_FLASHES.get()) bright = now / 5 % 2 == 0;
                if (bright) light = LightTexture.pack(15, 15);
                else { red *= .42f; green *= .42f; blue *= .42f; }
                // Only the first matching entry affects the quad.
                break;
            }
        }
        out.putBulkData(pose, quad, red, green, blue, alpha, light, overlay, color);
    }
    private DeviceEmission() {}
}
