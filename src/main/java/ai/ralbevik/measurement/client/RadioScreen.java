/*
 * Client screen for the radio container, with a compose mode that shows an edit box plus save and
 * cancel, and a history mode that pages through saved entries one at a time. Every server action
 * goes through send, which marks the screen pending under a fresh request number and sends an
 * Action packet built from the menu's containerId, session, radioId and revision. containerTick
 * watches the menu's responseVersion and clears pending only when the reply's request number
 * matches. While pending, mode switches, all key presses and every action button are blocked. The
 * typed note lives in draft so it survives init running again.
 */
package ai.ralbevik.measurement.client;

import ai.ralbevik.measurement.core.RadioNotes;
import ai.ralbevik.measurement.platform.RadioMenu;
import ai.ralbevik.measurement.platform.RadioNetworking;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/** Native radio GUI. Modes are buttons; only input mode exposes the editing box. */
public final class RadioScreen extends AbstractContainerScreen<RadioMenu> {
    private static final int TEXT_COLOR = 0xEEE9DA, MUTED_COLOR = 0xB8B5AD, ACCENT_COLOR = 0xE0B752;
    private static final int CONTENT_LEFT = 12;
    private static final int CONTENT_WIDTH = 272;
    /**
     * Top of the body text. The dark body panel in renderBg spans BODY_TOP - 4 to STATUS_TOP - 4,
     * that is 99 to 159, which is the same band mouseScrolled accepts.
     */
    private static final int BODY_TOP = 103;
    /**
     * Wrapped history lines visible at once; with 10 wrapped lines the scroll offset ranges over
     * 0..4.
     */
    private static final int BODY_LINES = 6;
    private static final int STATUS_TOP = 163;
    /**
     * Save/cancel and previous/close/next share this row; updateButtons shows only one group per
     * mode, so their bounds may overlap.
     */
    private static final int ACTION_TOP = 175;

    private EditBox noteInput;
    private Button composeButton, historyButton, saveButton, cancelButton;
    private Button previousButton, nextButton, closeButton, scrollUpButton, scrollDownButton;
    private boolean history, pending;
    /**
     * pendingRequest starts at -1 and takes successive values of nextRequest (0, 1, 2…).
     * seenResponse starts at 0, so a responseVersion of 0 is treated as already handled.
     */
    private int nextRequest, pendingRequest = -1, seenResponse, bodyScroll;
    /**
     * Holds the edit box text between init calls and is cleared once a save completes.
     */
    private String draft = "";

    public RadioScreen(RadioMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 296;
        imageHeight = 198;
        titleLabelX = 12;
        titleLabelY = 10;
    }

    @Override
    protected void init() {
        // When init runs again, as it does on a resize, the old box's text is copied out before
        // the widgets are rebuilt, so the typed note is restored by setValue below.
        if (noteInput != null) draft = noteInput.getValue();
        super.init();
        composeButton = addRenderableWidget(Button.builder(tr("new"), b -> setHistory(false))
                .bounds(leftPos + 12, topPos + 26, 132, 18).build());
        historyButton = addRenderableWidget(Button.builder(tr("history"), b -> setHistory(true))
                .bounds(leftPos + 152, topPos + 26, 132, 18).build());

        noteInput = addRenderableWidget(new EditBox(font, leftPos + CONTENT_LEFT, topPos + 101,
                CONTENT_WIDTH, 20, tr("input")));
        noteInput.setMaxLength(RadioNotes.MAX_TEXT);
        noteInput.setValue(draft);
        // Keeps draft in step with typing and re-evaluates the save button, whose state depends on
        // the text being non-blank.
        noteInput.setResponder(value -> {
            draft = value;
            updateButtons();
        });
        saveButton = addRenderableWidget(Button.builder(tr("save"), b -> save())
                .bounds(leftPos + 12, topPos + ACTION_TOP, 132, 18).build());
        cancelButton = addRenderableWidget(Button.builder(tr("cancel"), b -> onClose())
                .bounds(leftPos + 152, topPos + ACTION_TOP, 132, 18).build());

        previousButton = addRenderableWidget(Button.builder(tr("previous"),
                b -> requestPage(menu.page() - 1)).bounds(leftPos + 12, topPos + ACTION_TOP, 84, 18).build());
        nextButton = addRenderableWidget(Button.builder(tr("next"),
                b -> requestPage(menu.page() + 1)).bounds(leftPos + 200, topPos + ACTION_TOP, 84, 18).build());
        closeButton = addRenderableWidget(Button.builder(tr("close"), b -> onClose())
                .bounds(leftPos + 104, topPos + ACTION_TOP, 88, 18).build());
        scrollUpButton = addRenderableWidget(Button.builder(Component.literal("↑"),
                b -> scrollBody(-1)).bounds(leftPos + 266, topPos + BODY_TOP - 1, 18, 16).build());
        scrollDownButton = addRenderableWidget(Button.builder(Component.literal("↓"),
                b -> scrollBody(1)).bounds(leftPos + 266, topPos + BODY_TOP + 37, 18, 16).build());
        updateButtons();
        // Compose mode starts with keyboard focus in the note box.
        if (!history) setInitialFocus(noteInput);
    }

    private static Component tr(String suffix, Object... arguments) {
        return Component.translatable("screen.haibaras_traverse.radio_" + suffix, arguments);
    }

    private void setHistory(boolean value) {
        // Mode switches are ignored while a request is outstanding. The scroll offset is reset
        // because it belonged to the previous view.
        if (pending) return;
        history = value;
        bodyScroll = 0;
        noteInput.setFocused(!value);
        if (!value) setFocused(noteInput);
        updateButtons();
    }

    private void updateButtons() {
        // Returns early until the last widgets of a first init exist, since the box responder can
        // fire during construction.
        if (saveButton == null || scrollDownButton == null) return;
        composeButton.active = history && !pending;
        historyButton.active = !history && !pending;
        noteInput.setVisible(!history);
        noteInput.setEditable(!pending);
        saveButton.visible = !history;
        // Saving needs no outstanding request, fewer than MAX_NOTES stored entries, and non-blank
        // text.
        saveButton.active = !pending && menu.total() < RadioNotes.MAX_NOTES
                && !noteInput.getValue().isBlank();
        cancelButton.visible = !history;
        cancelButton.active = !pending;
        previousButton.visible = history;
        previousButton.active = !pending && menu.page() > 0;
        nextButton.visible = history;
        // total doubles as the page count with one 0-based page per entry; with total 3 on page 2,
        // next is disabled.
        nextButton.active = !pending && menu.page() + 1 < menu.total();
        closeButton.visible = history;
        closeButton.active = !pending;
        // The arrows appear only when the wrapped entry exceeds BODY_LINES, and each is disabled
        // at its end of the range.
        int maximumScroll = Math.max(0, historyLines().size() - BODY_LINES);
        scrollUpButton.visible = history && maximumScroll > 0;
        scrollDownButton.visible = history && maximumScroll > 0;
        scrollUpButton.active = bodyScroll > 0;
        scrollDownButton.active = bodyScroll < maximumScroll;
    }

    private void save() {
        // Re-checks saveButton.active because the Enter key reaches save without passing through
        // the button.
        if (history || pending || !saveButton.active) return;
        send(RadioNetworking.SAVE, -1, noteInput.getValue());
    }

    private void requestPage(int page) {
        // Out-of-range pages are dropped here, so a packet is sent only for 0 <= page < total.
        if (pending || page < 0 || page >= menu.total()) return;
        send(RadioNetworking.PAGE, page, "");
    }

    /**
     * Action SAVE saves the given text with page -1. Action PAGE asks for a page with empty text.
     */
    private void send(int action, int page, String value) {
        // pending is set before sending, and the post-increment hands this request the current
        // nextRequest value.
        pending = true;
        pendingRequest = nextRequest++;
        updateButtons();
        PacketDistributor.sendToServer(new RadioNetworking.Action(menu.containerId, menu.session(),
                menu.radioId(), menu.revision(), pendingRequest, action, page, value));
    }

    @Override protected void containerTick() {
        super.containerTick();
        // A changed responseVersion signals a new reply; remembering it in seenResponse makes each
        // reply handled once per tick loop.
        if (menu.responseVersion() == seenResponse) return;
        seenResponse = menu.responseVersion();
        // Only the reply to the latest request clears pending; replies to earlier requests leave
        // the screen locked.
        if (menu.responseRequest() == pendingRequest) pending = false;
        bodyScroll = 0;
        // A completed save empties the draft and closes the screen; the return skips updateButtons
        // on the closing screen.
        if (menu.saveComplete()) { draft = ""; onClose(); return; }
        updateButtons();
    }

    @Override protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFF292B2C);
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + 2, 0xFFE0B752);
        // Panel behind the capture details drawn at y 51, 64 and 77.
        graphics.fill(leftPos + 8, topPos + 48, leftPos + 288, topPos + 87, 0xFF202223);
        graphics.fill(leftPos + 8, topPos + BODY_TOP - 4, leftPos + 288, topPos + STATUS_TOP - 4, 0xFF181A1B);
    }

    @Override protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        Component total = tr("capacity", menu.total(), RadioNotes.MAX_NOTES);
        // Coordinates here are relative to leftPos/topPos. The title is narrowed by the capacity
        // label's width plus an 8-pixel gap so the two never overlap.
        fitted(graphics, title, titleLabelX, titleLabelY,
                CONTENT_WIDTH - font.width(total) - 8, TEXT_COLOR);
        // Right-aligned to x 284, the right edge of the content area (12 + 272).
        graphics.drawString(font, total, 284 - font.width(total), 10, MUTED_COLOR, false);

        // History mode with an entry shows that entry's capture; otherwise it shows the menu's
        // current capture.
        RadioNotes.Capture capture = history && menu.entry() != null
                ? menu.entry().capture() : menu.capture();
        if (!history || menu.entry() != null) {
            fitted(graphics, tr("position", capture.x(), capture.y(), capture.z()),
                    CONTENT_LEFT, 51, CONTENT_WIDTH, TEXT_COLOR);
            fitted(graphics, dimensionName(capture.dimension()), CONTENT_LEFT, 64, 128, MUTED_COLOR);
            fitted(graphics, tr("heading", Component.translatable(
                    "screen.haibaras_traverse.radio_heading_" + capture.heading().translationSuffix())),
                    152, 64, 132, ACCENT_COLOR);
            // A day is 24000 ticks, counted from day 1, and tick 0 maps to 06:00. For gameTime
            // 30500: day 2, daytime 6500, hour (6 + 6) % 24 = 12, minute 500 * 60 / 1000 = 30,
            // giving "12:30".
            long day = capture.gameTime() / 24000L + 1L;
            long daytime = capture.gameTime() % 24000L;
            String clock = String.format(Locale.ROOT, "%02d:%02d",
                    (daytime / 1000L + 6L) % 24L, (daytime % 1000L) * 60L / 1000L);
            fitted(graphics, tr("time", day, clock), CONTENT_LEFT, 77, CONTENT_WIDTH, MUTED_COLOR);
        }

        if (history) {
            if (menu.entry() == null) fitted(graphics, tr("empty"), CONTENT_LEFT, BODY_TOP, 248, MUTED_COLOR);
            else {
                fitted(graphics, tr("author", menu.entry().capture().authorName()),
                        CONTENT_LEFT, 90, 134, MUTED_COLOR);
                rightFitted(graphics, tr("page", menu.page() + 1, menu.total()), 284, 90, 130, MUTED_COLOR);
                List<FormattedCharSequence> lines = historyLines();
                // Draws at most BODY_LINES lines starting at the scroll offset.
                int end = Math.min(lines.size(), bodyScroll + BODY_LINES);
                for (int line = bodyScroll; line < end; line++) {
                    graphics.drawString(font, lines.get(line), CONTENT_LEFT,
                            BODY_TOP + (line - bodyScroll) * font.lineHeight, TEXT_COLOR, false);
                }
            }
        } else {
            fitted(graphics, tr("input"), CONTENT_LEFT, 90, 154, TEXT_COLOR);
            rightFitted(graphics, tr("characters", noteInput.getValue().length(),
                    RadioNotes.MAX_TEXT), 284, 90, 110, MUTED_COLOR);
            boolean empty = noteInput.getValue().isBlank();
            List<FormattedCharSequence> lines = font.split(empty ? tr("capture_hint")
                    : Component.literal(noteInput.getValue()), CONTENT_WIDTH);
            int visibleLines = 3;
            int first = empty ? 0 : Math.max(0, lines.size() - visibleLines);
            for (int line = first; line < Math.min(first + visibleLines, lines.size()); line++) {
                graphics.drawString(font, lines.get(line), CONTENT_LEFT,
                        BODY_TOP + 26 + (line - first) * font.lineHeight, empty ? MUTED_COLOR : TEXT_COLOR, false);
            }
        }

        // Status line priority: waiting first, then any non-READY status looked up by its
        // lowercased enum name, then the full warning in compose mode only.
        if (pending) fitted(graphics, tr("waiting"), CONTENT_LEFT, STATUS_TOP, CONTENT_WIDTH, ACCENT_COLOR);
        else if (menu.status() != RadioNetworking.Status.READY) {
            fitted(graphics, Component.translatable("message.haibaras_traverse.radio_"
                            + menu.status().name().toLowerCase(Locale.ROOT)),
                    CONTENT_LEFT, STATUS_TOP, CONTENT_WIDTH, ACCENT_COLOR);
        } else if (!history && menu.total() >= RadioNotes.MAX_NOTES) {
            fitted(graphics, Component.translatable("message.haibaras_traverse.radio_full"),
                    CONTENT_LEFT, STATUS_TOP, CONTENT_WIDTH, ACCENT_COLOR);
        }
    }

    /**
     * Ids other than the three listed fall back to world_other; the hover tooltip in render shows
     * the raw id.
     */
    private static Component dimensionName(String id) {
        return tr(switch (id) {
            case "minecraft:overworld" -> "world_overworld";
            case "minecraft:the_nether" -> "world_nether";
            case "minecraft:the_end" -> "world_end";
            default -> "world_other";
        });
    }

    private void fitted(GuiGraphics graphics, Component text, int x, int y, int width, int color) {
        String plain = text.getString();
        // Works on the plain string, so styling is dropped. Overlong text is cut to the width
        // minus the ellipsis width, then the ellipsis is appended.
        if (font.width(plain) > width) plain = font.plainSubstrByWidth(plain, width - font.width("…")) + "…";
        graphics.drawString(font, plain, x, y, color, false);
    }

    private void rightFitted(GuiGraphics graphics, Component text, int right, int y, int width, int color) {
        String plain = text.getString();
        if (font.width(plain) > width) plain = font.plainSubstrByWidth(plain, width - font.width("…")) + "…";
        // Same truncation as fitted, but the result's right edge lands at right.
        graphics.drawString(font, plain, right - font.width(plain), y, color, false);
    }

    private List<FormattedCharSequence> historyLines() {
        // Wraps at 248 pixels, ending at x 260, which leaves room for the scroll arrows at x 266
        // to 284.
        return menu.entry() == null ? List.of()
                : font.split(Component.literal(menu.entry().text()), CONTENT_WIDTH - 24);
    }
    private void scrollBody(int amount) {
        // Clamps the offset to 0..lines - BODY_LINES, so extra clicks at either end change
        // nothing.
        bodyScroll = Math.max(0, Math.min(Math.max(0, historyLines().size() - BODY_LINES), bodyScroll + amount));
        updateButtons();
    }

    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // The wheel scrolls only in history mode over the body panel. A positive vertical value
        // (wheel up) moves back one line, and the event is consumed.
        if (history && x >= leftPos + 8 && x < leftPos + 288 && y >= topPos + 99
                && y < topPos + 159 && vertical != 0) { scrollBody(vertical > 0 ? -1 : 1); return true; }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override public boolean keyPressed(int key, int scancode, int modifiers) {
        // Every key, Escape included, is swallowed while a request is outstanding.
        if (pending) return true;
        if (key == GLFW.GLFW_KEY_ESCAPE) { onClose(); return true; }
        if (!history && noteInput.isFocused()) {
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) { save(); return true; }
            // With the box focused in compose mode, every key except Tab goes to the box and is
            // consumed, so keys the container screen would otherwise act on are typed instead. Tab
            // still reaches super for focus movement.
            if (key != GLFW.GLFW_KEY_TAB) { noteInput.keyPressed(key, scancode, modifiers); return true; }
        }
        return super.keyPressed(key, scancode, modifiers);
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
        RadioNotes.Capture capture = history && menu.entry() != null
                ? menu.entry().capture() : menu.capture();
        // Tooltips repeat the label rows drawn in renderLabels for text that may have been
        // truncated, and apply only within the content columns.
        if (mouseX < leftPos + CONTENT_LEFT || mouseX >= leftPos + 284) return;
        if ((!history || menu.entry() != null) && mouseY >= topPos + 51 && mouseY < topPos + 60) {
            graphics.renderTooltip(font, tr("position", capture.x(), capture.y(), capture.z()),
                    mouseX, mouseY);
        } else if ((!history || menu.entry() != null) && mouseX < leftPos + 144
                && mouseY >= topPos + 64 && mouseY < topPos + 73) {
            // The tooltip shows the raw dimension id, which dimensionName may have collapsed into
            // world_other.
            graphics.renderTooltip(font, Component.literal(capture.dimension()), mouseX, mouseY);
        } else if (!history && mouseY >= topPos + 77 && mouseY < topPos + 86) {
            // In compose mode, the time row's tooltip explains what the capture records.
            graphics.renderTooltip(font, tr("capture_hint"), mouseX, mouseY);
        } else if (history && menu.entry() != null && mouseX < leftPos + 148
                && mouseY >= topPos + 90 && mouseY < topPos + 99) {
            // Adds the author id after the name, which the author label does not show.
            graphics.renderTooltip(font, Component.literal(capture.authorName()
                    + " · " + capture.authorId()), mouseX, mouseY);
        } else if (mouseY >= topPos + STATUS_TOP && mouseY < topPos + STATUS_TOP + 10
                && menu.status() != RadioNetworking.Status.READY) {
            graphics.renderTooltip(font, Component.translatable("message.haibaras_traverse.radio_"
                    + menu.status().name().toLowerCase(Locale.ROOT)), mouseX, mouseY);
        } else if (!history && menu.total() >= RadioNotes.MAX_NOTES
                && mouseY >= topPos + STATUS_TOP && mouseY < topPos + STATUS_TOP + 10) {
            graphics.renderTooltip(font, Component.translatable("message.haibaras_traverse.radio_full"),
                    mouseX, mouseY);
        }
    }
}
