/*
 * Lets the player rename a placed marker, with the menu supplying the marker's id, revision,
 * position and current name. init builds the text field and the Save and Cancel buttons.
 * updateSaveButton enables Save only while MarkerNames.normalize accepts the text and no save is
 * pending. save sends a Rename packet and locks the field by setting the pending flag.
 */
package ai.ralbevik.measurement.client;

import ai.ralbevik.measurement.core.MarkerNames;
import ai.ralbevik.measurement.platform.MarkerMenu;
import ai.ralbevik.measurement.platform.MarkerNetworking;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Screen for renaming a placed marker; sends the new name to the server.
 */
public final class MarkerScreen extends AbstractContainerScreen<MarkerMenu> {
    /**
     * Recreated on every init; a non-null value means init is running again and should keep the
     * typed text.
     */
    private EditBox nameField;
    private Button saveButton;
    /**
     * Set once a rename has been sent; while true the field stays read-only and Save stays
     * inactive, and this class never clears it.
     */
    private boolean pending;

    public MarkerScreen(MarkerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 280;
        imageHeight = 154;
    }

    @Override
    protected void init() {
        // On a resize init runs again and rebuilds every widget, so the current text is kept
        // instead of going back to menu.initialName.
        String draft = nameField == null ? menu.initialName : nameField.getValue();
        // super.init computes leftPos and topPos, which the widget bounds below depend on.
        super.init();

        nameField = new EditBox(font, leftPos + 16, topPos + 62,
                imageWidth - 32, 20, Component.translatable("screen.haibaras_traverse.marker_name"));
        nameField.setMaxLength(MarkerNames.MAX_LENGTH);
        nameField.setBordered(false);
        nameField.setTextColor(0xFFF5E2);
        nameField.setValue(draft);
        nameField.setEditable(!pending);
        addRenderableWidget(nameField);

        saveButton = addRenderableWidget(Button.builder(
                Component.translatable("screen.haibaras_traverse.save"),
                button -> save()).bounds(leftPos + 16, topPos + 116, 118, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(leftPos + 146, topPos + 116, 118, 20).build());

        // Set after saveButton exists, since the responder reads it on every edit.
        nameField.setResponder(value -> updateSaveButton());
        updateSaveButton();
        setInitialFocus(nameField);
    }

    /**
     * normalize is used only as a validity check; its result is thrown away and the raw field text
     * is what gets sent.
     */
    private void updateSaveButton() {
        boolean valid;
        try {
            MarkerNames.normalize(nameField.getValue());
            valid = true;
        } catch (IllegalArgumentException invalid) {
            valid = false;
        }
        saveButton.active = valid && !pending;
    }

    private void save() {
        // Enter calls save directly, so this check stops invalid or repeated sends that the button
        // alone would not block.
        if (!saveButton.active) {
            return;
        }
        pending = true;
        nameField.setEditable(false);
        updateSaveButton();
        // The server receives the menu's container id and the marker's revision together with the
        // unnormalized text.
        PacketDistributor.sendToServer(new MarkerNetworking.Rename(
                menu.containerId, menu.markerId, menu.revision, nameField.getValue()));
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == InputConstants.KEY_ESCAPE) {
            onClose();
            return true;
        }
        // Enter and keypad Enter save even while the field has focus.
        if (keyCode == InputConstants.KEY_RETURN || keyCode == InputConstants.KEY_NUMPADENTER) {
            save();
            return true;
        }
        if (nameField.isFocused() && nameField.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        // While the field is focused, any key it does not use other than Tab is consumed here, so
        // it never reaches super.keyPressed, whose handling includes closing the screen on the
        // inventory key.
        if (nameField.isFocused() && keyCode != InputConstants.KEY_TAB) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The panel, its 3-pixel accent strip and the two-tone inset behind the text field use
        // absolute screen coordinates.
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFF293038);
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + 3, 0xFFC8B783);
        graphics.fill(leftPos + 10, topPos + 55, leftPos + imageWidth - 10, topPos + 85, 0xFF626568);
        graphics.fill(leftPos + 12, topPos + 57, leftPos + imageWidth - 12, topPos + 83, 0xFF45484C);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Label coordinates are relative to leftPos and topPos.
        graphics.drawString(font, title, 16, 14, 0xFFFFFF, false);
        graphics.drawString(font, Component.translatable("screen.haibaras_traverse.marker_position",
                menu.pos.getX(), menu.pos.getY(), menu.pos.getZ()), 16, 32, 0xBFC8D0, false);
        graphics.drawString(font, Component.translatable("screen.haibaras_traverse.marker_name"),
                16, 49, 0xFFFFFF, false);
        // The hint line changes to a saving message once a rename has been sent.
        graphics.drawString(font, Component.translatable(pending
                        ? "screen.haibaras_traverse.saving" : "screen.haibaras_traverse.marker_hint"),
                16, 94, 0xBFC8D0, false);
    }
}
