/*
 * Client screen that pages through an archive of surveyed regions held by the menu, shows one
 * region with a scaled outline of its boundary, and lets it be edited inline. The menu's view,
 * status, page and total are read fresh on every render and every control update; the screen keeps
 * only a local draft (two text fields, a policy index, two flags) plus the editing and pending
 * flags. All navigation and save actions go through send, which sets pending and posts one Action
 * packet carrying the container, pen, area revision and the draft. updateControls recomputes
 * visibility and enabled state of every widget from those flags and the menu, and is called after
 * every local change.
 */
package ai.ralbevik.measurement.client;

import ai.ralbevik.measurement.core.MarkerNames;
import ai.ralbevik.measurement.core.SurveyData;
import ai.ralbevik.measurement.platform.RegionArchiveMenu;
import ai.ralbevik.measurement.platform.RegionArchiveNetworking;

import com.mojang.blaze3d.platform.InputConstants;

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

/** Paged archive browser for surveyed regions, with inline editing of the shown region. */
public final class RegionArchiveScreen extends AbstractContainerScreen<RegionArchiveMenu> {
    /**
     * Draft inputs; on first open they are filled from the shown area, and when init rebuilds the
     * widgets their typed text is carried over.
     */
    private EditBox nameField;
    private EditBox typeField;
    private Button previous;
    private Button next;
    private Button refresh;
    private Button back;
    private Button edit;
    private Button save;
    private Button cancel;
    private Button policyButton;
    private Button tunnelButton;
    private Button viaductButton;
    /**
     * Index into SurveyData.Policy.values(), used directly by policyLabel, validChangedDraft and
     * send, so it must stay within that array's range.
     */
    private int policy;
    private boolean tunnel;
    private boolean viaduct;
    /**
     * Switches between view mode (navigation row, read-only panels) and edit mode (fields,
     * toggles, save/cancel); both modes put their buttons on the same row at y 208.
     */
    private boolean editing;
    /**
     * Set by send before a packet goes out; while true, send returns at once and updateControls
     * disables every control.
     */
    private boolean pending;

    /**
     * Fixed panel size; every widget offset below is relative to leftPos/topPos, which the
     * container screen derives from these.
     */
    public RegionArchiveScreen(RegionArchiveMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 310;
        imageHeight = 238;
    }

    @Override
    protected void init() {
        // Read before super.init rebuilds the widgets; a null field means this is the first init,
        // so the draft is loaded from the area instead.
        String draftName = nameField == null ? null : nameField.getValue();
        String draftType = typeField == null ? null : typeField.getValue();
        super.init();
        nameField = new EditBox(font, leftPos + 14, topPos + 112, 136, 20, text("region_name"));
        typeField = new EditBox(font, leftPos + 160, topPos + 112, 136, 20, text("region_type"));
        nameField.setMaxLength(MarkerNames.MAX_LENGTH); typeField.setMaxLength(MarkerNames.MAX_LENGTH);
        addRenderableWidget(nameField); addRenderableWidget(typeField);
        if (draftName == null) restoreDraft();
        else { nameField.setValue(draftName); typeField.setValue(draftType); }
        // Cycles through policies: with n policies, index n-1 wraps back to 0.
        policyButton = button(14, 139, 282, policyLabel(),
                button -> { policy = (policy + 1) % SurveyData.Policy.values().length; updateControls(); });
        tunnelButton = button(14, 163, 136, permissionLabel("tunnel", tunnel),
                button -> { tunnel = !tunnel; updateControls(); });
        viaductButton = button(160, 163, 136, permissionLabel("viaduct", viaduct),
                button -> { viaduct = !viaduct; updateControls(); });
        // Action codes: 0 previous, 1 next, 2 refresh, 3 save, 4 return
        previous = button(14, 208, 24, Component.literal("<"), button -> send(RegionArchiveNetworking.PREVIOUS));
        next = button(42, 208, 24, Component.literal(">"), button -> send(RegionArchiveNetworking.NEXT));
        refresh = button(70, 208, 46, text("archive_refresh"), button -> send(RegionArchiveNetworking.REFRESH));
        back = button(120, 208, 62, text("archive_return"), button -> send(RegionArchiveNetworking.RETURN_TO_SURVEY));
        // Reloads the draft from the current area so values left from an earlier page or a
        // cancelled edit are not shown, and rechecks canEdit since menu state may have changed.
        edit = button(186, 208, 110, text("archive_edit"), button -> {
            if (!canEdit()) return;
            restoreDraft();
            editing = true; updateControls(); setInitialFocus(nameField);
        });
        save = button(14, 208, 136, text("save"), button -> send(RegionArchiveNetworking.UPDATE));
        // Discards the draft by reloading the stored values and clears focus, so keys go back to
        // the screen rather than a hidden field.
        cancel = button(160, 208, 136, Component.translatable("gui.cancel"),
                button -> { restoreDraft(); editing = false; updateControls(); setFocused(null); });
        // Re-evaluates save on each keystroke, since its enabled state depends on the field text.
        nameField.setResponder(value -> updateControls());
        typeField.setResponder(value -> updateControls());
        updateControls();
    }

    /**
     * All screen keys share one prefix; args fill the translation's placeholders.
     */
    private static Component text(String key, Object... args) {
        return Component.translatable("screen.haibaras_traverse." + key, args);
    }

    /**
     * Positions are relative to the panel origin; every button is 20 px high and registered as a
     * renderable widget.
     */
    private Button button(int x, int y, int width, Component label, Button.OnPress action) {
        return addRenderableWidget(Button.builder(label, action)
                .bounds(leftPos + x, topPos + y, width, 20).build());
    }

    /**
     * Needs a shown view marked editable and status exactly "ready"; any other status blocks
     * editing.
     */
    private boolean canEdit() {
        return menu.view != null && menu.view.editable()
                && "ready".equals(menu.status);
    }
    /**
     * With no view, resets to empty text, policy index 0 and both permissions off; otherwise
     * copies all five stored values.
     */
    private void restoreDraft() {
        if (menu.view == null) {
            nameField.setValue(""); typeField.setValue("");
            policy = 0; tunnel = false; viaduct = false; return;
        }
        SurveyData.Area area = menu.view.area();
        nameField.setValue(area.name()); typeField.setValue(area.type());
        policy = area.policy().ordinal(); tunnel = area.allowTunnel(); viaduct = area.allowViaduct();
    }
    /**
     * Lowercases the enum constant name with Locale.ROOT so the key does not depend on the
     * player's locale case rules.
     */
    private Component policyLabel() {
        return text("policy_" + SurveyData.Policy.values()[policy].name().toLowerCase(Locale.ROOT));
    }
    /**
     * Builds keys such as "tunnel_true" or "viaduct_false" from the boolean's text form.
     */
    private static Component permissionLabel(String kind, boolean allowed) {
        return text(kind + "_" + allowed);
    }
    /**
     * Compares normalized text against the stored values, so an edit that normalizes back to the
     * stored name counts as unchanged; a normalize failure (IllegalArgumentException) makes the
     * draft invalid.
     */
    private boolean validChangedDraft() {
        if (!canEdit()) return false;
        try {
            String name = MarkerNames.normalize(nameField.getValue());
            String type = MarkerNames.normalize(typeField.getValue());
            if (name.isEmpty() || type.isEmpty()) return false;
            SurveyData.Area area = menu.view.area();
            return !name.equals(area.name()) || !type.equals(area.type())
                    || SurveyData.Policy.values()[policy] != area.policy()
                    || tunnel != area.allowTunnel() || viaduct != area.allowViaduct();
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    private void updateControls() {
        // save is among the last widgets built in init, so null means the widget set is incomplete
        // and nothing may be touched yet.
        if (save == null) return;
        nameField.visible = editing; typeField.visible = editing;
        nameField.setEditable(editing && !pending); typeField.setEditable(editing && !pending);
        policyButton.visible = tunnelButton.visible = viaductButton.visible = editing;
        policyButton.active = tunnelButton.active = viaductButton.active = editing && !pending;
        policyButton.setMessage(policyLabel());
        tunnelButton.setMessage(permissionLabel("tunnel", tunnel));
        viaductButton.setMessage(permissionLabel("viaduct", viaduct));
        previous.visible = next.visible = refresh.visible = back.visible = !editing;
        edit.visible = !editing;
        // Page buttons use zero-based page: with total 3, page 2 gives 2+1 < 3 false, so next is
        // disabled on the last page.
        previous.active = !pending && !editing && menu.page > 0;
        next.active = !pending && !editing && menu.page + 1 < menu.total;
        refresh.active = back.active = !pending && !editing;
        edit.active = !pending && !editing && canEdit();
        save.visible = cancel.visible = editing;
        save.active = editing && !pending && validChangedDraft();
        cancel.active = editing && !pending;
    }

    /**
     * Only one request is sent while pending is set. Save goes out only while editing with a
     * valid changed draft; every other action goes out only outside editing.
     */
    private void send(int action) {
        if (pending) return;
        if (action == RegionArchiveNetworking.UPDATE) {
            if (!editing || !validChangedDraft()) return;
        } else if (editing) return;
        // Pending is set and controls refreshed before the packet is sent, so a second click is
        // dropped by the guard above.
        pending = true; updateControls();
        // The area revision is 0 when no view is shown; the draft text is sent as typed, not
        // normalized, and the policy goes by enum name.
        PacketDistributor.sendToServer(new RegionArchiveNetworking.Action(menu.containerId,
                menu.penId, menu.penRevision, action, menu.view == null ? 0L : menu.view.area().revision(),
                nameField.getValue(), typeField.getValue(),
                SurveyData.Policy.values()[policy].name(), tunnel, viaduct));
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Escape is handled first so it closes the screen even while a text field has focus.
        if (key == InputConstants.KEY_ESCAPE) { onClose(); return true; }
        // Enter always consumes the key in edit mode; send itself ignores it when the draft is
        // invalid or unchanged.
        if (editing && (key == InputConstants.KEY_RETURN || key == InputConstants.KEY_NUMPADENTER)) {
            send(RegionArchiveNetworking.UPDATE); return true;
        }
        EditBox focused = editing ? nameField.isFocused() ? nameField
                : typeField.isFocused() ? typeField : null : null;
        if (focused != null && focused.keyPressed(key, scan, modifiers)) return true;
        // A focused field swallows every key it did not use except Tab, so typing cannot trigger
        // screen shortcuts such as the inventory close key, while Tab still reaches focus
        // navigation.
        if (focused != null && key != InputConstants.KEY_TAB) return true;
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFF293038);
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + 3, 0xFFC8B783);
        if (menu.view == null) return;
        // Minimap box of 86 by 60 px at panel offset (14, 32).
        int x = leftPos + 14, y = topPos + 32, w = 86, h = 60;
        g.fill(x, y, x + w, y + h, 0xFF172129);
        List<SurveyData.Point> points = menu.view.area().boundary();
        // Bounding box of the boundary; an empty list yields 0 for every bound.
        int minX = points.stream().mapToInt(SurveyData.Point::x).min().orElse(0);
        int maxX = points.stream().mapToInt(SurveyData.Point::x).max().orElse(0);
        int minZ = points.stream().mapToInt(SurveyData.Point::z).min().orElse(0);
        int maxZ = points.stream().mapToInt(SurveyData.Point::z).max().orElse(0);
        double spanX = (double) maxX - minX, spanZ = (double) maxZ - minZ;
        // Fits the larger relative span into the box less a 14 px margin, keeping the aspect
        // ratio; Math.max guards a zero span. Example: span X 100, span Z 20 gives min(72/100,
        // 46/20) = 0.72.
        double scale = Math.min((w - 14.0) / Math.max(1.0, spanX), (h - 14.0) / Math.max(1.0, spanZ));
        // Centers the outline: with the example above, width 72 gives ox = x + 7 and height 14
        // gives oy = y + 23.
        int ox = x + (w - (int) (spanX * scale)) / 2, oy = y + (h - (int) (spanZ * scale)) / 2;
        for (int i = 0; i < points.size(); i++) {
            // The modulo joins the last point back to the first, closing the polygon; a single
            // point draws a zero-length segment.
            SurveyData.Point a = points.get(i), b = points.get((i + 1) % points.size());
            int ax = ox + (int) (((double) a.x() - minX) * scale);
            int ay = oy + (int) (((double) a.z() - minZ) * scale);
            int bx = ox + (int) (((double) b.x() - minX) * scale);
            int by = oy + (int) (((double) b.z() - minZ) * scale);
            line(g, ax, ay, bx, by, 0xFFC8B783); g.fill(ax - 1, ay - 1, ax + 2, ay + 2, 0xFFFFD77E);
        }
        // In view mode, dark boxes sit behind the read-only values at the same places the edit
        // widgets occupy.
        if (!editing) { panel(g, 14, 112, 136); panel(g, 160, 112, 136); panel(g, 14, 139, 282);
            panel(g, 14, 163, 136); panel(g, 160, 163, 136); }
    }

    private void panel(GuiGraphics g, int x, int y, int width) {
        g.fill(leftPos + x, topPos + y, leftPos + x + width, topPos + y + 20, 0xFF172129);
    }

    /**
     * Integer Bresenham line for all directions, plotting every pixel as a 1x1 fill including both
     * endpoints; dy is kept negative so err = dx + dy steps x, y or both.
     */
    private static void line(GuiGraphics g, int x, int y, int endX, int endY, int color) {
        int dx = Math.abs(endX - x), dy = -Math.abs(endY - y), sx = x < endX ? 1 : -1, sy = y < endY ? 1 : -1;
        int err = dx + dy;
        while (true) {
            g.fill(x, y, x + 1, y + 1, color);
            if (x == endX && y == endY) return;
            int twice = 2 * err;
            if (twice >= dy) { err += dy; x += sx; }
            if (twice <= dx) { err += dx; y += sy; }
        }
    }

    /**
     * Trims the text to the given pixel width with no ellipsis and draws it without shadow.
     */
    private void label(GuiGraphics g, Component value, int x, int y, int width, int color) {
        g.drawString(font, font.plainSubstrByWidth(value.getString(), width), x, y, color, false);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        label(g, text("archive_title"), 14, 14, 198, 0xFFFFFF);
        // Page is shown one-based, and as 0 when the archive is empty.
        Component page = text("archive_page", menu.total == 0 ? 0 : menu.page + 1, menu.total);
        // Right-aligned so the text ends at panel x 296.
        g.drawString(font, page, 296 - font.width(page), 14, 0xC8B783, false);
        if (menu.view == null) {
            // Maps the status to a message; any unlisted status falls to the unavailable message.
            String key = switch (menu.status) {
                case "empty" -> "archive_empty";
                case "missing" -> "archive_missing";
                case "readonly" -> "archive_readonly";
                default -> "archive_unavailable";
            };
            int y = 64;
            // Wraps the message at 270 px with 13 px between lines.
            for (FormattedCharSequence line : font.split(text(key), 270)) {
                g.drawString(font, line, 20, y, 0xE7ECEF, false); y += 13;
            }
            if (pending) label(g, text("archive_waiting"), 14, 189, 282, 0xC8B783);
            return;
        }
        SurveyData.Area area = menu.view.area();
        label(g, text("archive_dimension", area.dimension()), 110, 34, 186, 0xBFC8D0);
        // Shows "you" for the local player, otherwise the first eight characters of the owner's
        // UUID; the full UUID appears in the tooltip.
        Component owner = minecraft != null && minecraft.player != null
                && minecraft.player.getUUID().equals(area.owner())
                ? text("archive_you") : Component.literal(area.owner().toString().substring(0, 8));
        label(g, text("archive_owner", owner), 110, 46, 186, 0xBFC8D0);
        label(g, text("archive_revision", area.revision(), area.boundary().size()),
                110, 58, 186, 0xBFC8D0);
        List<SurveyData.Point> points = area.boundary();
        label(g, text("archive_bounds_x",
                points.stream().mapToInt(SurveyData.Point::x).min().orElse(0),
                points.stream().mapToInt(SurveyData.Point::x).max().orElse(0)), 110, 70, 186, 0xBFC8D0);
        label(g, text("archive_bounds_z",
                points.stream().mapToInt(SurveyData.Point::z).min().orElse(0),
                points.stream().mapToInt(SurveyData.Point::z).max().orElse(0)), 110, 82, 186, 0xBFC8D0);
        label(g, text("region_name"), 14, 101, 136, 0xFFFFFF);
        label(g, text("region_type"), 160, 101, 136, 0xFFFFFF);
        if (!editing) {
            label(g, Component.literal(area.name()), 20, 118, 124, 0xE7ECEF);
            label(g, Component.literal(area.type()), 166, 118, 124, 0xE7ECEF);
            label(g, policyLabel(), 20, 145, 270, 0xE7ECEF);
            label(g, permissionLabel("tunnel", tunnel), 20, 169, 124, 0xE7ECEF);
            label(g, permissionLabel("viaduct", viaduct), 166, 169, 124, 0xE7ECEF);
        }
        // Hint precedence: waiting, then edit hint, then non-ready status, then editable view,
        // otherwise the owner hint.
        String hint = pending ? "archive_waiting" : editing ? "archive_edit_hint"
                : !"ready".equals(menu.status) ? "archive_readonly_hint"
                : canEdit() ? "archive_view_hint" : "archive_owner_hint";
        label(g, text(hint), 14, 189, 282, editing ? 0xC8B783 : 0xBFC8D0);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Only the first matching hit area shows a tooltip; areas mirror the button and label
        // positions set above.
        if (previous.visible && hovering(mouseX, mouseY, 14, 208, 24, 20)) {
            g.renderTooltip(font, text("archive_previous"), mouseX, mouseY);
        } else if (next.visible && hovering(mouseX, mouseY, 42, 208, 24, 20)) {
            g.renderTooltip(font, text("archive_next"), mouseX, mouseY);
        } else if (menu.view != null) {
            SurveyData.Area area = menu.view.area();
            Component tooltip = null;
            if (hovering(mouseX, mouseY, 110, 32, 186, 12))
                tooltip = text("archive_dimension", area.dimension());
            else if (hovering(mouseX, mouseY, 110, 44, 186, 12))
                tooltip = text("archive_owner", area.owner().toString());
            else if (!editing && hovering(mouseX, mouseY, 14, 112, 136, 20))
                tooltip = Component.literal(area.name());
            else if (!editing && hovering(mouseX, mouseY, 160, 112, 136, 20))
                tooltip = Component.literal(area.type());
            if (tooltip != null) g.renderTooltip(font, tooltip, mouseX, mouseY);
        }
    }

    /**
     * Half-open rectangle test in screen coordinates, with the offsets taken from the panel
     * origin.
     */
    private boolean hovering(int mouseX, int mouseY, int x, int y, int width, int height) {
        return mouseX >= leftPos + x && mouseX < leftPos + x + width
                && mouseY >= topPos + y && mouseY < topPos + y + height;
    }
}
