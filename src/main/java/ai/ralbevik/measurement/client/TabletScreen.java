/*
 * Shows a tablet map screen that asks the server for a 96 by 96 grid of terrain samples around a
 * chosen center and scale, and draws the accepted grid in one of four styles. Panning, zooming and
 * the refresh and center buttons change the center or scale and go through requestView, where the
 * shared TabletViewRequests decides whether a request packet is sent. containerTick takes a new
 * menu response only if its request id is accepted and its center and step still match the current
 * view. It then copies the arrays and restyles them. Drawing reads samples through sampleIndex, so
 * cells the last response does not cover fall back to fog.
 */
package ai.ralbevik.measurement.client;

import ai.ralbevik.measurement.core.TabletMapStyle;
import ai.ralbevik.measurement.core.TabletMaps;
import ai.ralbevik.measurement.core.TabletRegions;
import ai.ralbevik.measurement.core.TabletScreenLayout;
import ai.ralbevik.measurement.core.TabletViewRequests;
import ai.ralbevik.measurement.core.TabletViewport;
import ai.ralbevik.measurement.platform.TabletMenu;
import ai.ralbevik.measurement.platform.TabletNetworking;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public final class TabletScreen extends AbstractContainerScreen<TabletMenu> {
    /**
     * GRID is the side length of the sample grid, giving 9216 cells, and WORLD_LIMIT bounds every
     * center coordinate before it is aligned.
     */
    private static final int GRID = 96; private static final int WORLD_LIMIT = 29999232;
    private static final int TEXT = 0xFFEEE8D6, MUTED = 0xFFB7C2C1, ACCENT = 0xFFE3C16B, FOG = 0xFF263438, FOG_GRID = 0xFF304145;
    private final TabletViewRequests requests = new TabletViewRequests();
    private TabletScreenLayout layout = TabletScreenLayout.fit(320, 240);
    private TabletViewport view = layout.view();
    /**
     * These arrays are replaced as a whole when a response is accepted, and styled is rebuilt from
     * them by rebuildStyle.
     */
    private int[] colors = new int[GRID * GRID], heights = new int[GRID * GRID], styled = new int[GRID * GRID];
    // Per-sample flag bits: 1 marks a known sample, 2 marks water.
    private byte[] flags = new byte[GRID * GRID];
    private List<TabletRegions.Region> regions = List.of();
    private TabletRegions.Overlay regionOverlay = new TabletRegions.Overlay(List.of(), List.of());
    private TabletMapStyle.Legend mapLegend = TabletMapStyle.legend(heights, flags);
    private TabletMapStyle.Mode mode = TabletMapStyle.Mode.TERRAIN;
    private final Button[] layers = new Button[4];
    private Button zoomIn, zoomOut;
    /**
     * The sample fields record the center and step of the last accepted response. A sampleStep of
     * 0 means nothing has been accepted yet.
     */
    private int centerX, centerZ, scale = 2, sampleCenterX, sampleCenterZ, sampleStep;
    /**
     * seenResponse starts at -1, so any response version other than -1 counts as new. dragX and
     * dragZ keep the fractional drag position so that small mouse moves add up instead of being
     * lost to snapping.
     */
    private long seenResponse = -1; private boolean mapDragging; private double dragX, dragZ;

    public TabletScreen(TabletMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 318; imageHeight = 204;
        // The center is aligned using the starting scale of 2, so it is always a multiple of the
        // scale.
        this.centerX = align(menu.center().getX()); this.centerZ = align(menu.center().getZ());
    }

    private static Component text(String key, Object... args) { return Component.translatable("screen.haibaras_traverse.tablet_" + key, args); }
    private Button control(Component label, int x, int width, Runnable action, Component hint) {
        Button button = addRenderableWidget(Button.builder(label, ignored -> action.run())
            .bounds(leftPos + layout.toolbarX() + x, topPos + layout.toolbarY(), width, 18).build());
        button.setTooltip(Tooltip.create(hint));
        return button;
    }

    @Override
    protected void init() {
        // The layout is refitted to the window before super.init, because super.init places the
        // panel from imageWidth and imageHeight.
        layout = TabletScreenLayout.fit(width, height); view = layout.view();
        imageWidth = layout.width(); imageHeight = layout.height();
        super.init();
        control(Component.literal("\u25ce"), 0, 20, this::recenter, text("center"));
        String[] names = {"terrain", "height", "water", "regions"};
        // Button i is bound to Mode.values()[i], so the names array must follow the enum's
        // declaration order. renderLabels also places the active-mode underline from the ordinal,
        // at the same 34-pixel pitch.
        for (int i = 0; i < layers.length; ++i) {
            TabletMapStyle.Mode value = TabletMapStyle.Mode.values()[i];
            layers[i] = control(text(names[i]), 26 + i * 34, 34, () -> { mode = value; rebuildStyle(); }, text(names[i] + "_hint"));
        }
        control(Component.literal("\u21bb"), 168, 18, this::requestView, text("refresh_hint"));
        zoomOut = control(Component.literal("\u2212"), 192, 18, () -> zoom(1), text("zoom_out"));
        zoomIn = control(Component.literal("+"), 266, 18, () -> zoom(-1), text("zoom_in"));
        // The initial request goes out once the buttons exist and the style is built from the
        // empty arrays.
        updateButtons(); rebuildStyle(); requestView();
    }

    /**
     * Scale only takes the values 2, 4 and 8. Zooming in is allowed above 2 and zooming out below
     * 8.
     */
    private void updateButtons() { if (zoomIn != null) { zoomIn.active = scale > 2; zoomOut.active = scale < 8; } }

    /**
     * Rounds toward negative infinity onto the scale grid. For example, at scale 4, -5 gives
     * floorDiv(-5, 4) = -2 and then -8.
     */
    private int align(int value) { return Math.floorDiv(Mth.clamp(value, -WORLD_LIMIT, WORLD_LIMIT), scale) * scale; }

    private void recenter() {
        // Falls back to the menu's center when no client player is present.
        BlockPos source = minecraft != null && minecraft.player != null ? minecraft.player.blockPosition() : menu.center();
        centerX = align(source.getX()); centerZ = align(source.getZ()); mapDragging = false; requestView();
    }

    private void zoom(int delta) {
        // Zooming out doubles the scale and zooming in halves it, clamped to 2..8. The center is
        // then realigned so it stays a multiple of the new scale.
        int next = Mth.clamp(delta > 0 ? scale * 2 : scale / 2, 2, 8);
        if (next == scale) return;
        scale = next; centerX = align(centerX); centerZ = align(centerZ); mapDragging = false; requestView(); updateButtons();
    }

    private void requestView() {
        // A negative id from the request tracker means nothing is sent now. The flag tells it
        // whether a drag is in progress.
        int request = requests.request(mapDragging);
        if (request < 0) return;
        menu.expectRequest(request);
        PacketDistributor.sendToServer(new TabletNetworking.ViewRequest(
            menu.containerId, menu.session(), menu.tabletId(), request, centerX, centerZ, scale));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        if (minecraft == null || minecraft.level == null) return;
        // The screen closes as soon as the client level is in a different dimension from the
        // menu's.
        if (!minecraft.level.dimension().location().equals(menu.dimension())) { onClose(); return; }
        if (menu.responseVersion() != seenResponse) {
            seenResponse = menu.responseVersion();
            // A response for a center or scale the user has already moved away from is dropped, so
            // stale grids are never shown under the current view.
            if (requests.accept(menu.responseRequestId()) && menu.viewCenterX() == centerX
                && menu.viewCenterZ() == centerZ && menu.viewStep() == scale) {
                colors = menu.colors(); heights = menu.heights(); flags = menu.flags(); regions = menu.regions();
                sampleCenterX = menu.viewCenterX(); sampleCenterZ = menu.viewCenterZ(); sampleStep = menu.viewStep();
                rebuildStyle();
            }
        }
        requests.tick();
        // requestView runs on every tick, and the tracker decides when a request is actually due.
        requestView(); updateButtons();
    }

    private void rebuildStyle() {
        styled = TabletMapStyle.colors(colors, heights, flags, mode); mapLegend = TabletMapStyle.legend(heights, flags);
        // The region overlay is rebuilt only in region mode once samples exist, and it is
        // otherwise kept as is. It is computed from the sample center and step, and given the
        // view's height-to-width ratio.
        if (sampleStep != 0 && mode == TabletMapStyle.Mode.REGIONS) {
            regionOverlay = TabletRegions.overlay(regions, sampleCenterX, sampleCenterZ, sampleStep, flags,
                (double) view.height() / view.width());
        }
    }

    /**
     * The column is cell % GRID, counted from the middle column 48. For example, cell 0 with
     * center 100 at scale 2 gives 100 + (0 - 48) * 2 = 4.
     */
    private int worldX(int cell) { return centerX + (cell % GRID - GRID / 2) * scale; }
    private int worldZ(int cell) { return centerZ + (cell / GRID - GRID / 2) * scale; }

    /**
     * Maps a screen cell to an index into the last accepted sample arrays, or -1. The samples were
     * taken around sampleCenterX/Z, so a view dragged since then reads them shifted: at scale 2
     * with the center moved 4 blocks east, screen column 50 reads sample column 52. Returns -1
     * when the step differs, the offset is not a whole sample, the cell falls outside the sampled
     * grid, flag bit KNOWN is clear or the height is Integer.MIN_VALUE.
     */
    private int sampleIndex(int cell) {
        if (cell < 0 || cell >= GRID * GRID || sampleStep != scale) return -1;
        int relativeX = worldX(cell) - sampleCenterX, relativeZ = worldZ(cell) - sampleCenterZ;
        // After the step check, the offset between the current and sample centers must still be a
        // whole number of samples, or no sample lines up with this cell.
        if (relativeX % scale != 0 || relativeZ % scale != 0) return -1;
        int x = relativeX / scale + GRID / 2, z = relativeZ / scale + GRID / 2;
        if (x < 0 || x >= GRID || z < 0 || z >= GRID) return -1;
        int index = z * GRID + x;
        return (flags[index] & TabletMaps.KNOWN) != 0 && heights[index] != Integer.MIN_VALUE ? index : -1;
    }

    private boolean overLegend(double x, double y) {
        // The legend strip is tested in panel-relative coordinates.
        return y >= 10 && y < 29 && x >= 12 && x < imageWidth - 12;
    }

    private boolean visibleCell(int cell) { return view.visible(cell); }
    /**
     * Walks all 9216 cells and counts visible cells whose sample is known and has the given flag
     * bit set.
     */
    private int visibleCount(int flag) {
        int count = 0;
        for (int i = 0; i < GRID * GRID; ++i)
            if (visibleCell(i)) { int sample = sampleIndex(i); if (sample >= 0 && (flags[sample] & flag) != 0) ++count; }
        return count;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The two overlapping dark fills, each inset by 3 pixels on one axis, leave the outer
        // frame with notched corners.
        graphics.fill(leftPos, topPos + 3, leftPos + imageWidth, topPos + imageHeight - 3, 0xFF17191B);
        graphics.fill(leftPos + 3, topPos, leftPos + imageWidth - 3, topPos + imageHeight, 0xFF17191B);
        graphics.fill(leftPos + 3, topPos + 3, leftPos + imageWidth - 3, topPos + imageHeight - 3, 0xFF424244);
        graphics.fill(leftPos + 6, topPos + 6, leftPos + imageWidth - 6, topPos + imageHeight - 6, 0xFF27292C);
        graphics.fill(leftPos + 14, topPos + 6, leftPos + imageWidth - 14, topPos + 8, 0xFF946849);
        // Draws a small rivet near each of the four corners.
        for (int x : new int[] {6, imageWidth - 9}) for (int y : new int[] {10, imageHeight - 13}) {
            graphics.fill(leftPos + x, topPos + y, leftPos + x + 3, topPos + y + 3, 0xFF9D8964);
            graphics.fill(leftPos + x + 1, topPos + y + 1, leftPos + x + 3, topPos + y + 2, 0xFF39322B);
        }

        graphics.fill(leftPos + view.left() - 3, topPos + view.top() - 3, leftPos + view.right() + 3, topPos + view.bottom() + 3, 0xFF141719);
        graphics.fill(leftPos + view.left() - 1, topPos + view.top() - 1, leftPos + view.right() + 1, topPos + view.bottom() + 1, 0xFF777268);
        // The scissor keeps cell fills that overrun the map edge from spilling onto the frame. It
        // is released only after the regions and the player marker are drawn.
        graphics.enableScissor(leftPos + view.left(), topPos + view.top(), leftPos + view.right(), topPos + view.bottom());
        graphics.fill(leftPos + view.left(), topPos + view.top(), leftPos + view.right(), topPos + view.bottom(), FOG);
        // Each cell is filled from floor(cellX) to floor(cellX + pixelsPerCell), so neighbouring
        // cells share edges without gaps when the cell size is fractional.
        for (int i = 0; i < GRID * GRID; ++i) {
            if (!view.visible(i)) continue;
            int x = leftPos + Mth.floor(view.cellX(i)), y = topPos + Mth.floor(view.cellY(i));
            int right = leftPos + Mth.floor(view.cellX(i) + view.pixelsPerCell());
            int bottom = topPos + Mth.floor(view.cellY(i) + view.pixelsPerCell());
            int sample = sampleIndex(i);
            if (sample >= 0) graphics.fill(x, y, right, bottom, 0xFF000000 | styled[sample]);
            else {
                graphics.fill(x, y, right, bottom, FOG);
                // Unknown cells get a faint grid line every four cells. At scale 2 that falls
                // where world X or Z is a multiple of 8.
                if (Math.floorMod(worldX(i), scale * 4) == 0) graphics.fill(x, y, x + 1, bottom, FOG_GRID);
                if (Math.floorMod(worldZ(i), scale * 4) == 0) graphics.fill(x, y, right, y + 1, FOG_GRID);
            }
        }
        if (mode == TabletMapStyle.Mode.REGIONS) renderRegions(graphics);
        renderPlayer(graphics); graphics.disableScissor();
        graphics.fill(leftPos + 11, topPos + imageHeight - 32, leftPos + imageWidth - 11, topPos + imageHeight - 31, 0xFF55483A);
    }

    private void renderRegions(GuiGraphics graphics) {
        // Overlay coordinates come from the sampled grid, so edges are skipped while the scale
        // differs from the sample step.
        if (sampleStep != scale) return;
        for (TabletRegions.Segment edge : regionOverlay.edges()) {
            double x1 = view.screenX(edge.x1() - centerX, scale), y1 = view.screenY(edge.z1() - centerZ, scale);
            double x2 = view.screenX(edge.x2() - centerX, scale), y2 = view.screenY(edge.z2() - centerZ, scale);
            // Clipping uses right - 1 and bottom - 1 as inclusive pixel bounds. A null result
            // means the edge lies entirely outside the map.
            double[] clipped = TabletRegions.clip(x1, y1, x2, y2, view.left(), view.top(), view.right() - 1, view.bottom() - 1);
            if (clipped == null) continue;
            // The segment is walked in equal steps, one per pixel along its longer axis. For
            // example, dx 10.2 and dy 3 give length 11, which plots 12 points.
            int length = Math.max(1, (int) Math.ceil(Math.max(Math.abs(clipped[2] - clipped[0]), Math.abs(clipped[3] - clipped[1]))));
            for (int step = 0; step <= length; ++step) {
                int x = Mth.floor(clipped[0] + (clipped[2] - clipped[0]) * step / length);
                int y = Mth.floor(clipped[1] + (clipped[3] - clipped[1]) * step / length);
                // Each edge pixel is plotted only over a known sample, so region borders stop at
                // the fog.
                if (sampleIndex(view.cellAt(x + 0.5, y + 0.5)) >= 0)
                    graphics.fill(leftPos + x, topPos + y, leftPos + x + 1, topPos + y + 1, 0xFF000000 | edge.color());
            }
        }
        // Holds the boxes of labels already drawn. Labels are placed first come, first served, and
        // a later label that comes within 3 pixels of an earlier box is skipped.
        List<int[]> labels = new ArrayList<>();
        for (TabletRegions.Label label : regionOverlay.labels()) {
            // Names are cut to at most 112 pixels or a third of the map width, whichever is
            // smaller, and marked with an ellipsis when cut.
            String display = font.plainSubstrByWidth(label.name(), Math.min(112, view.width() / 3));
            if (!display.equals(label.name())) display += "\u2026";
            int width = font.width(display), x = Mth.floor(view.screenX(label.x() - centerX, scale)) - width / 2;
            int y = Mth.floor(view.screenY(label.z() - centerZ, scale)) - 4;
            // The box pads the text by 2 pixels on the sides and top, and reaches 10 pixels below
            // the text's top edge.
            int[] box = {x - 2, y - 2, x + width + 2, y + 10};
            if (!knownLabelBox(box) || labels.stream().anyMatch(used ->
                box[0] < used[2] + 3 && box[2] > used[0] - 3 && box[1] < used[3] + 3 && box[3] > used[1] - 3)) continue;
            labels.add(box); graphics.fill(leftPos + box[0], topPos + box[1], leftPos + box[2], topPos + box[3], 0xCCE5DDBD);
            graphics.drawString(font, display, leftPos + x, topPos + y, 0xFF000000 | label.color(), false);
        }
    }

    private boolean knownLabelBox(int[] box) {
        // Both corners must lie inside the map, and then every pixel of the box, corners included,
        // must sit over a known sample.
        if (!view.contains(box[0], box[1]) || !view.contains(box[2], box[3])) return false;
        for (int y = box[1]; y <= box[3]; ++y) for (int x = box[0]; x <= box[2]; ++x)
            if (sampleIndex(view.cellAt(x + 0.5, y + 0.5)) < 0) return false;
        return true;
    }

    private void renderPlayer(GuiGraphics graphics) {
        if (minecraft == null || minecraft.player == null) return;
        // The marker position uses the player's exact coordinates rather than a cell, so it moves
        // smoothly between samples.
        int x = leftPos + Mth.floor(view.screenX(minecraft.player.getX() - centerX, scale));
        int y = topPos + Mth.floor(view.screenY(minecraft.player.getZ() - centerZ, scale));
        double radians = Math.toRadians(minecraft.player.getYRot());
        // Turns the yaw into a heading 6 pixels long. Yaw 0 points down the screen (+Z), and yaw
        // 90 gives a tip at (-6, 0).
        int tipX = x + (int) Math.round(-Math.sin(radians) * 6), tipY = y + (int) Math.round(Math.cos(radians) * 6);
        // Seven 3 by 3 dots from the center to the tip form the heading line. The square drawn
        // afterwards covers its start.
        for (int step = 0; step <= 6; ++step) {
            int px = x + (tipX - x) * step / 6, py = y + (tipY - y) * step / 6;
            graphics.fill(px - 1, py - 1, px + 2, py + 2, ACCENT);
        }
        graphics.fill(x - 2, y - 2, x + 3, y + 3, 0xFF152327); graphics.fill(x - 1, y - 1, x + 2, y + 2, 0xFFFFFFFF);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // These coordinates are relative to the panel. Each text is cut to its slot width by
        // fitted.
        fitted(graphics, title, 14, 16, 92, TEXT); fitted(graphics, legend(), 111, 16, imageWidth - 158, MUTED);
        fitted(graphics, text("north"), imageWidth - 42, 16, 30, ACCENT); int tx = layout.toolbarX(), ty = layout.toolbarY();
        graphics.fill(tx + 28 + mode.ordinal() * 34, ty + 16, tx + 58 + mode.ordinal() * 34, ty + 18, ACCENT);
        graphics.fill(tx + 217, ty + 8, tx + 255, ty + 9, 0xFF777268);
        // The zoom track runs from 217 to 255, and its handle sits at the left for scale 8, the
        // middle for 4 and the right for 2. This matches the hit zones in mouseClicked.
        int handle = scale == 8 ? tx + 217 : scale == 4 ? tx + 236 : tx + 255;
        graphics.fill(handle - 1, ty + 5, handle + 2, ty + 12, ACCENT);
        // A small accent dot shows while the menu status is anything other than READY.
        if (menu.status() != TabletNetworking.Status.READY) graphics.fill(imageWidth - 9, 22, imageWidth - 6, 25, ACCENT);
    }

    private Component legend() {
        int known = visibleCount(TabletMaps.KNOWN);
        // Region-status messages are checked before the known-sample count, so in region mode they
        // win even over an empty view.
        if (mode == TabletMapStyle.Mode.REGIONS && menu.regionStatus() == TabletNetworking.RegionStatus.EMPTY) return text("regions_need_sync");
        if (mode == TabletMapStyle.Mode.REGIONS && menu.regionStatus() == TabletNetworking.RegionStatus.READ_ONLY) return text("regions_unreadable");
        if (known == 0) return text("unknown_view");
        return switch (mode) {
            case TERRAIN -> text("terrain_legend");
            case ELEVATION -> {
                int low = mapLegend.minHeight(), high = mapLegend.maxHeight();
                // The height legend has three forms: one value for a flat view, a range when the
                // contour interval is 0, and otherwise a range with the interval.
                yield low == high ? text("flat_legend", low) : mapLegend.contourInterval() == 0
                    ? text("height_small_legend", low, high) : text("height_legend", low, high, mapLegend.contourInterval());
            }
            case WATER -> visibleCount(TabletMaps.WATER) == 0 ? text("no_water") : text("water_legend");
            case REGIONS -> text("regions_legend");
        };
    }

    private Component footer() {
        // Status problems come first, then loading before any sample is accepted, then
        // exploration, region hints and finally the controls with the scale.
        if (menu.status() != TabletNetworking.Status.READY) return text("status_" + menu.status().name().toLowerCase(Locale.ROOT));
        if (sampleStep == 0 && requests.pending()) return text("loading");
        if (menu.sampleCount() == 0) return text("exploration_hint");
        if (mode == TabletMapStyle.Mode.REGIONS) {
            if (menu.regionStatus() == TabletNetworking.RegionStatus.EMPTY) return text("regions_import_hint");
            if (menu.regionStatus() == TabletNetworking.RegionStatus.READ_ONLY) return text("regions_unreadable");
            if (regions.isEmpty()) return text("regions_outside");
        }
        return text("controls").copy().append(" \u00b7 ").append(text("scale", scale));
    }

    private void fitted(GuiGraphics graphics, Component component, int x, int y, int width, int color) {
        String string = component.getString();
        // When the text is too wide, the room left for it after the ellipsis is floored at 0, so a
        // very narrow slot shows only the ellipsis.
        if (font.width(string) > width) string = font.plainSubstrByWidth(string, Math.max(0, width - font.width("\u2026"))) + "\u2026";
        graphics.drawString(font, string, x, y, color, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        if (insideMap(mouseX, mouseY)) {
            // The mouse is converted to a panel-relative point offset by half a pixel, which picks
            // the cell under the pixel's center.
            int cell = view.cellAt(mouseX - leftPos + 0.5, mouseY - topPos + 0.5), sample = sampleIndex(cell);
            Component detail = sample < 0 ? text("unknown") : Component.literal("Y " + heights[sample]);
            if (sample >= 0 && mode == TabletMapStyle.Mode.REGIONS) {
                detail = text((flags[sample] & TabletMaps.WATER) != 0 ? "region_water" : "region_land");
                // A region is tested at the center of the hovered cell. Each matching region's
                // name is appended, so overlapping regions are all listed.
                for (TabletRegions.Region region : regions) if (TabletRegions.contains(region,
                    worldX(cell) + scale * 0.5, worldZ(cell) + scale * 0.5)) detail = detail.copy().append(" \u00b7 ").append(region.name());
            }
            graphics.renderTooltip(font, Component.literal("X " + worldX(cell) + "  Z " + worldZ(cell) + "  ")
                .append(detail), mouseX, mouseY);
        } else if (overLegend(mouseX - leftPos, mouseY - topPos)) {
            // The footer is shown only here, after the legend, when the mouse hovers over the
            // legend strip.
            graphics.renderTooltip(font, legend().copy().append(" \u00b7 ").append(footer()), mouseX, mouseY);
        }
    }

    private boolean insideMap(double x, double y) { return view.contains(x - leftPos, y - topPos); }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Left clicks inside the 50 by 18 zoom track map to scale 8, 4 or 2 by thirds. The loop
        // then zooms one step at a time until the scale matches, so each step realigns the center
        // and requests the view.
        if (button == 0 && mouseX >= leftPos + layout.toolbarX() + 212 && mouseX < leftPos + layout.toolbarX() + 262
            && mouseY >= topPos + layout.toolbarY() && mouseY < topPos + layout.toolbarY() + 18) {
            int target = mouseX < leftPos + layout.toolbarX() + 229 ? 8
                : mouseX < leftPos + layout.toolbarX() + 246 ? 4 : 2;
            while (target != scale) zoom(target > scale ? 1 : -1);
            return true;
        }
        if (button == 0 && insideMap(mouseX, mouseY)) {
            // Starting a drag copies the current center into the fractional drag position.
            mapDragging = true; dragX = centerX; dragZ = centerZ; return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragDeltaX, double dragDeltaY) {
        if (mapDragging && button == 0) {
            // The drag delta is subtracted, so the map content follows the cursor. Clamping keeps
            // the accumulated position inside the world limit.
            dragX = Mth.clamp(dragX - view.dragWorld(dragDeltaX, scale), -WORLD_LIMIT, WORLD_LIMIT);
            dragZ = Mth.clamp(dragZ - view.dragWorld(dragDeltaY, scale), -WORLD_LIMIT, WORLD_LIMIT);
            // The center snaps to the scale grid on every drag event, and sampleIndex keeps
            // showing shifted samples from the last response. A new view is asked for when the
            // mouse is released.
            centerX = align(Mth.floor(dragX)); centerZ = align(Mth.floor(dragZ)); return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragDeltaX, dragDeltaY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && mapDragging) { mapDragging = false; requestView(); return true; }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling up inside the map zooms in by halving the scale, and scrolling down zooms out.
        if (insideMap(mouseX, mouseY) && scrollY != 0) { zoom(scrollY > 0 ? -1 : 1); return true; }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
}
