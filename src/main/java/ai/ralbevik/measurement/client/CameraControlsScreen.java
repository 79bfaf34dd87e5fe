/*
 * A non-pausing screen that draws no background and lays a row of five buttons along the bottom
 * edge, sending every press, scroll and close to static methods on PhotoClient. All camera state
 * lives in PhotoClient; the screen only reads PhotoClient.frame.label to caption its first button.
 */
package ai.ralbevik.measurement.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class CameraControlsScreen extends Screen {
    public CameraControlsScreen() { super(PhotoClient.tr("camera")); }

    @Override
    protected void init() {
        // The row spans 268 pixels: four 48-wide buttons at offsets 0, 51, 102 and 153 with
        // 3-pixel gaps, then a 64-wide one at 204, so subtracting 134 centres it; at width 400,
        // left is 66 and the row ends at 334.
        int left = width / 2 - 134, y = height - 30;
        // Button text is fixed when built, so the caption is reset after cycling to show the new
        // label.
        addRenderableWidget(Button.builder(Component.literal(PhotoClient.frame.label),
                b -> { PhotoClient.cycleAspectRatio(); b.setMessage(Component.literal(PhotoClient.frame.label)); }).bounds(left, y, 48, 20).build());
        addRenderableWidget(Button.builder(PhotoClient.tr("rotate"),
                b -> { PhotoClient.rotate(); rebuildWidgets(); }).bounds(left + 51, y, 48, 20).build());
        addRenderableWidget(Button.builder(PhotoClient.tr("shutter"), b -> PhotoClient.shutter()).bounds(left + 102, y, 48, 20).build());
        addRenderableWidget(Button.builder(PhotoClient.tr("album"), b -> PhotoClient.openAlbum()).bounds(left + 153, y, 48, 20).build());
        addRenderableWidget(Button.builder(PhotoClient.tr("back"), b -> PhotoClient.reopen()).bounds(left + 204, y, 64, 20).build());
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // Only the vertical wheel amount drives zoom; returning true consumes the scroll.
        PhotoClient.zoom(vertical); return true;
    }

    @Override
    public void onClose() { PhotoClient.reopen(); }
}
