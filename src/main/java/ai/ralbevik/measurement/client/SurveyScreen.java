/*
 * Shows a survey container as a form: a scaled preview of the surveyed points, fields for a region
 * name and type, a cycling policy and two on/off permissions, and buttons that send numbered
 * actions to the server. Every change to the form runs update(), which sets which buttons are
 * active from the pending flag, the validity of the geometry and names, and whether the form has
 * unsaved input. Once send() fires, pending stays set in this class and locks every action button
 * and both edit boxes. Widgets are rebuilt on each init() call, but typed text is carried over.
 */
package ai.ralbevik.measurement.client;

import ai.ralbevik.measurement.core.Geometry;
import ai.ralbevik.measurement.core.MarkerNames;
import ai.ralbevik.measurement.core.SurveyData;
import ai.ralbevik.measurement.platform.SurveyMenu;
import ai.ralbevik.measurement.platform.SurveyNetworking;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public final class SurveyScreen extends AbstractContainerScreen<SurveyMenu> {
  private EditBox nameField;
  private EditBox typeField;
  private Button saveButton;
  private Button archiveButton;
  /**
   * Every button made through button() is listed here, so update() can switch them all off
   * together while an action is pending.
   */
  private final List<Button> actions = new ArrayList<>();
  /**
   * Index into SurveyData.Policy.values(); 0 is the first constant and counts as the default in
   * hasFormDraft().
   */
  private int policy;
  private boolean tunnel;
  private boolean viaduct;
  private boolean pending;

  public SurveyScreen(SurveyMenu menu, Inventory inventory, Component title) {
    super(menu, inventory, title);
    imageWidth = 310;
    imageHeight = 232;
  }

  @Override
  protected void init() {
    // The old boxes are read before they are replaced, so a rebuild such as a window resize keeps
    // the typed text; on the first call both boxes are null and the drafts are empty.
    String draft = nameField == null ? "" : nameField.getValue();
    String type = typeField == null ? "" : typeField.getValue();
    super.init();
    // The old buttons are discarded on rebuild, so the list is emptied to keep update() from
    // touching widgets that are no longer shown.
    actions.clear();
    archiveButton = button(217, 8, 79, Component.translatable("screen.haibaras_traverse.archive_open"), b -> send(3));
    nameField = new EditBox(font, leftPos + 14, topPos + 124, 136, 18,
      Component.translatable("screen.haibaras_traverse.region_name"));
    typeField = new EditBox(font, leftPos + 160, topPos + 124, 136, 18,
      Component.translatable("screen.haibaras_traverse.region_type"));
    nameField.setMaxLength(MarkerNames.MAX_LENGTH);
    typeField.setMaxLength(MarkerNames.MAX_LENGTH);
    nameField.setValue(draft);
    typeField.setValue(type);
    // Text can only be edited once the outline is closed and no action is in flight.
    nameField.setEditable(menu.closed && !pending);
    typeField.setEditable(menu.closed && !pending);
    addRenderableWidget(nameField);
    addRenderableWidget(typeField);
    button(14, 150, 282, policyLabel(), b -> {
      // The index wraps: with N constants, pressing at index N-1 returns to 0.
      policy = (policy + 1) % SurveyData.Policy.values().length;
      b.setMessage(policyLabel());
      update();
    });
    button(14, 173, 136, permissionLabel("tunnel", tunnel), b -> {
      tunnel = !tunnel;
      b.setMessage(permissionLabel("tunnel", tunnel));
      update();
    });
    button(160, 173, 136, permissionLabel("viaduct", viaduct), b -> {
      viaduct = !viaduct;
      b.setMessage(permissionLabel("viaduct", viaduct));
      update();
    });
    saveButton = button(14, 204, 65, Component.translatable("screen.haibaras_traverse.save"), b -> send(0));
    button(85, 204, 65, Component.translatable("screen.haibaras_traverse.undo"), b -> send(1));
    button(156, 204, 65, Component.translatable("screen.haibaras_traverse.clear"), b -> send(2));
    addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
      .bounds(leftPos + 227, topPos + 204, 69, 20).build());
    // Responders are attached only after setValue(), because on the first init saveButton is still
    // null at that point and update() would fail.
    nameField.setResponder(s -> update());
    typeField.setResponder(s -> update());
    update();
    setInitialFocus(nameField);
  }

  /**
   * The x and y values are offsets from the panel's top-left corner; every button is 20 pixels
   * high.
   */
  private Button button(int x, int y, int width, Component label, Button.OnPress callback) {
    Button button = addRenderableWidget(Button.builder(label, callback)
      .bounds(leftPos + x, topPos + y, width, 20).build());
    actions.add(button);
    return button;
  }

  private Component policyLabel() {
    return Component.translatable("screen.haibaras_traverse.policy_"
      + SurveyData.Policy.values()[policy].name().toLowerCase(Locale.ROOT));
  }

  private Component permissionLabel(String kind, boolean enabled) {
    // Builds keys ending in, for example, "tunnel_true" or "viaduct_false".
    return Component.translatable("screen.haibaras_traverse." + kind + "_" + enabled);
  }

  /**
   * The form is savable only when the outline is closed, Geometry.validate accepts the points
   * projected onto X and Z (it signals rejection with IllegalArgumentException), and both names
   * are non-empty after normalizing.
   */
  private boolean valid() {
    if (!menu.closed) return false;
    try {
      Geometry.validate(menu.points.stream().map(p -> new SurveyData.Point(p.getX(), p.getZ())).toList());
      return !MarkerNames.normalize(nameField.getValue()).isEmpty() && !MarkerNames.normalize(typeField.getValue()).isEmpty();
    } catch (IllegalArgumentException invalid) {
      return false;
    }
  }

  private boolean hasFormDraft() {
    // Any change from the defaults counts as a draft, including a toggle or a policy other than
    // the first.
    return !nameField.getValue().isEmpty() || !typeField.getValue().isEmpty() || policy != 0 || tunnel || viaduct;
  }

  private void update() {
    for (Button action : actions) action.active = !pending;
    saveButton.active = !pending && valid();
    // The archive stays closed while the form holds unsaved input.
    archiveButton.active = !pending && !hasFormDraft();
  }

  private void send(int action) {
    // Rechecks button state because Enter calls send(0) directly, so a disabled Save cannot be
    // bypassed; undo (1) and clear (2) are blocked only by pending.
    if (pending || action == 0 && !saveButton.active || action == 3 && !archiveButton.active) return;
    pending = true;
    update();
    nameField.setEditable(false);
    typeField.setEditable(false);
    // The policy travels as its enum name; the container id, pen id and revision go with it.
    PacketDistributor.sendToServer(new SurveyNetworking.Action(menu.containerId, menu.penId, menu.revision, action,
      nameField.getValue(), typeField.getValue(), SurveyData.Policy.values()[policy].name(), tunnel, viaduct));
  }

  @Override
  public boolean keyPressed(int key, int scan, int modifiers) {
    if (key == GLFW.GLFW_KEY_ESCAPE) {
      onClose();
      return true;
    }
    if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
      send(0);
      return true;
    }
    // A focused box gets keys first; keys it does not use are swallowed, except Tab, so typing
    // cannot trigger the container screen's own key handling.
    EditBox focused = nameField.isFocused() ? nameField : typeField.isFocused() ? typeField : null;
    if (focused != null && focused.keyPressed(key, scan, modifiers)) return true;
    if (focused != null && key != GLFW.GLFW_KEY_TAB) return true;
    return super.keyPressed(key, scan, modifiers);
  }

  @Override
  protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
    // Colours are ARGB; the second fill draws a 3-pixel accent strip along the top.
    g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFF293038);
    g.fill(leftPos, topPos, leftPos + imageWidth, topPos + 3, 0xFFC8B783);
    int x = leftPos + 14;
    int y = topPos + 32;
    int w = 282;
    int h = 61;
    g.fill(x, y, x + w, y + h, 0xFF172129);
    // With no points only the empty preview box is drawn, which also keeps the min and max below
    // off empty streams.
    if (menu.points.isEmpty()) return;
    int minX = menu.points.stream().mapToInt(BlockPos::getX).min().orElse(0);
    int maxX = menu.points.stream().mapToInt(BlockPos::getX).max().orElse(0);
    int minZ = menu.points.stream().mapToInt(BlockPos::getZ).min().orElse(0);
    int maxZ = menu.points.stream().mapToInt(BlockPos::getZ).max().orElse(0);
    // Fits the bounding box inside the preview with a 7-pixel margin per side; Math.max(1, …)
    // stops a zero span from dividing by zero. For example, an X span of 100 and a Z span of 20
    // give min(268/100, 47/20) = 2.35.
    double scale = Math.min((w - 14.0) / Math.max(1, maxX - minX), (h - 14.0) / Math.max(1, maxZ - minZ));
    // Centres the scaled shape in the preview box.
    int ox = x + (w - (int) ((maxX - minX) * scale)) / 2;
    int oy = y + (h - (int) ((maxZ - minZ) * scale)) / 2;
    for (int i = 0; i < menu.points.size(); i++) {
      BlockPos a = menu.points.get(i), b = menu.points.get((i + 1) % menu.points.size());
      int ax = ox + (int) ((a.getX() - minX) * scale), ay = oy + (int) ((a.getZ() - minZ) * scale);
      int bx = ox + (int) ((b.getX() - minX) * scale), by = oy + (int) ((b.getZ() - minZ) * scale);
      // The edge from the last point back to the first is drawn only once the outline is closed; a
      // single point gets no line.
      if (menu.points.size() > 1 && (menu.closed || i < menu.points.size() - 1)) line(g, ax, ay, bx, by, 0xFF9DCAA5);
      // The first point is drawn in a different colour to mark where the outline starts.
      g.fill(ax - 2, ay - 2, ax + 2, ay + 2, i == 0 ? 0xFFFFD77E : 0xFFE7ECEF);
    }
  }

  /**
   * An integer Bresenham line that plots one pixel per step, including both endpoints.
   */
  private static void line(GuiGraphics g, int x, int y, int endX, int endY, int color) {
    int dx = Math.abs(endX - x), dy = -Math.abs(endY - y), sx = x < endX ? 1 : -1, sy = y < endY ? 1 : -1, err = dx + dy;
    while (true) {
      g.fill(x, y, x + 1, y + 1, color);
      if (x == endX && y == endY) return;
      int twice = 2 * err;
      if (twice >= dy) {
        err += dy;
        x += sx;
      }
      if (twice <= dx) {
        err += dx;
        y += sy;
      }
    }
  }

  @Override
  public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    super.render(g, mouseX, mouseY, partialTick);
    // These bounds match the archive button (x 217 to 296, y 8 to 28), so the tooltip explains why
    // the button is inactive while a draft exists.
    if (!pending && hasFormDraft() && mouseX >= leftPos + 217 && mouseX < leftPos + 296
      && mouseY >= topPos + 8 && mouseY < topPos + 28) {
      g.renderTooltip(font, Component.translatable("screen.haibaras_traverse.archive_form_draft"), mouseX, mouseY);
    }
  }

  @Override
  protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
    // Cut to 195 pixels so the count ends before the archive button at x 217.
    g.drawString(font, font.plainSubstrByWidth(Component.translatable("screen.haibaras_traverse.survey_count", menu.points.size()).getString(), 195), 14, 14, 0xFFFFFF, false);
    // The status line picks the first match in this order: saving, then an unclosed outline that
    // has points, then the hint when no region name is stored, and otherwise the last region's
    // name.
    Component status = pending
      ? Component.translatable("screen.haibaras_traverse.saving")
      : !menu.closed && !menu.points.isEmpty()
      ? Component.translatable("screen.haibaras_traverse.not_closed")
      : menu.lastRegionName.isBlank()
      ? Component.translatable("screen.haibaras_traverse.survey_hint")
      : Component.translatable("screen.haibaras_traverse.last_region", menu.lastRegionName);
    g.drawString(font, font.plainSubstrByWidth(status.getString(), 282), 14, 98, 0xBFC8D0, false);
    g.drawString(font, Component.translatable("screen.haibaras_traverse.region_name"), 14, 113, 0xFFFFFF, false);
    g.drawString(font, Component.translatable("screen.haibaras_traverse.region_type"), 160, 113, 0xFFFFFF, false);
  }
}
