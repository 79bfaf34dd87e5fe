/*
 * Shows a pannable, zoomable map of explored terrain with a project's regions, routes and notes
 * drawn over it, and sends every user action to the server as a numbered request. Each request
 * carries the view centre (cx, cz) and step, so the server's reply matches what is on screen.
 * containerTick reads the reply page from the menu, updates the project, flags and tab list, and
 * rebuilds the widgets through controls() only when something they depend on changed. renderBg
 * calls refreshMap, which rasterises the menu's map cache into per-cell flags and a texture, then
 * drawObjects overlays the project. Mouse drag, scroll and the zoom buttons move cx, cz and step
 * and then request a fresh VIEW.
 */
package ai.ralbevik.measurement.client;

import ai.ralbevik.measurement.core.EngineeringProjects;
import ai.ralbevik.measurement.core.EngineeringScreenLayout;
import ai.ralbevik.measurement.core.ExploredMap;
import ai.ralbevik.measurement.core.ProjectMapOverlay;
import ai.ralbevik.measurement.core.RadioNotes;
import ai.ralbevik.measurement.core.SurveyData;
import ai.ralbevik.measurement.core.TabletMaps;
import ai.ralbevik.measurement.core.TabletRegions;
import ai.ralbevik.measurement.core.TabletViewport;
import ai.ralbevik.measurement.platform.EngineeringMenu;
import ai.ralbevik.measurement.platform.EngineeringNetworking;
import ai.ralbevik.measurement.platform.ProjectNbt;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public final class EngineeringScreen extends AbstractContainerScreen<EngineeringMenu> {
    /**
     * Packed ARGB colours as passed to fill and drawString.
     */
    private static final int TEXT = -1120042, MUTED = -4606037, ACCENT = -2838939;
    private static final int FOG = -14340816, PANEL = -182179540;
    private EngineeringScreenLayout layout; private TabletViewport view;
    private EngineeringProjects.Project project; private List<UUID> tabIds = new ArrayList<>();
    private List<String> tabNames = new ArrayList<>(); private List<ObjectRow> objects = List.of();
    private final Set<UUID> closedTabs = new HashSet<>(); private final Set<String> collapsed = new HashSet<>();
    private UUID selected, seenProject; private Drawer drawer = Drawer.NONE;
    private boolean objectsOpen, dirty, editable, readable = true, dragging, closeConfirmed, legacy;
    private boolean regionsOn = true, notesOn = true, routesOn = true, namesOn = true, markersOn = true, playerOn = true;
    /**
     * cx and cz are the map centre in world blocks and are kept aligned by aligned(). step is
     * blocks per map cell, from 2 up to ExploredMap.MAX_STEP. mode indexes the raster styles
     * listed in the layers drawer. serial numbers outgoing requests, and lastSent holds the newest
     * one.
     */
    private int cx, cz, step = 2, sampleX, sampleZ, sampleStep = 2, mode, serial, age, waitTicks, lastSent = -1;
    private int objectScroll, rightScroll, tabStart, devices; private long seenResponse = -1;
    private double dragX, dragZ, clickX, clickY;
    /**
     * Per-cell sample data filled by refreshMap. styled is replaced by the raster from the map
     * cache, four pixels per cell on each axis, before anything reads it.
     */
    private int[] rgb = new int[TabletMaps.CELLS], heights = new int[TabletMaps.CELLS], styled = new int[TabletMaps.CELLS];
    /**
     * message is a key suffix, shown through tr("status_" + message).
     */
    private byte[] flags = new byte[TabletMaps.CELLS]; private boolean waiting; private String message = "loading";
    private EditBox nameField, typeField, noteField, colorField;
    private boolean fieldLocked, fieldVisible = true;
    /**
     * Edit-box text kept here because controls() discards every widget on each rebuild.
     */
    private String cachedName = "", cachedType = "", cachedNote = "", cachedColor = "";
    /**
     * What the cached field values were loaded for: the project id in the manage drawer, the
     * selected object id in the properties drawer, otherwise the drawer itself. A change reloads
     * the fields.
     */
    private Object fieldContext;
    private DynamicTexture mapTexture; private ResourceLocation mapTextureId;
    /**
     * The control* fields hold the state the widgets were last built from, so containerTick
     * rebuilds only when one of them differs.
     */
    private boolean mapTextureDirty = true, controlEditable, controlDirty; private int controlDevices = -1, controlTabs = -1;
    /**
     * Deferred action that containerTick runs once a response reports the project as no longer
     * dirty.
     */
    private Runnable afterDiscard;

    /**
     * The view starts centred on the menu origin. Heights of Integer.MIN_VALUE mark cells that
     * have no sample yet.
     */
    public EngineeringScreen(EngineeringMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title); cx = aligned(menu.origin().getX()); cz = aligned(menu.origin().getZ());
        Arrays.fill(heights, Integer.MIN_VALUE);
    }
    private static Component tr(String key, Object... args) {
        return Component.translatable("screen.haibaras_traverse.engineering_" + key, args);
    }

    /**
     * imageWidth and imageHeight must be set from the layout before super.init(), because
     * super.init() centres leftPos and topPos with them. The widgets are then built and the first
     * VIEW is requested.
     */
    @Override protected void init() {
        layout = EngineeringScreenLayout.fit(width, height, menu.portable()); view = layout.map();
        imageWidth = layout.width(); imageHeight = layout.height(); super.init(); controls();
        request(EngineeringNetworking.Action.VIEW, EngineeringNetworking.NONE, "", "", "", 0, false, true);
    }
    /**
     * Clamps into ±WORLD_LIMIT first, then snaps to the BASE_STEP grid, so every centre the screen
     * sends is on that grid.
     */
    private int aligned(int value) { return TabletMaps.align(Mth.clamp(value, -TabletMaps.WORLD_LIMIT, TabletMaps.WORLD_LIMIT), TabletMaps.BASE_STEP); }
    /**
     * Half-open rectangle test: the left and top edges are inside, the right and bottom edges are
     * not.
     */
    private boolean in(double x, double y, int l, int t, int w, int h) {
        return x >= l && x < l + w && y >= t && y < t + h;
    }
    /**
     * x and y are relative to the GUI origin. A label too wide for the button is cut with an
     * ellipsis, and the full name then becomes the tooltip.
     */
    private Button button(Component name, int x, int y, int w, int h, Runnable action, boolean active) {
        String label = shortText(name.getString(), Math.max(6, w - 6));
        Button b = addRenderableWidget(Button.builder(Component.literal(label), ignored -> action.run())
            .bounds(leftPos + x, topPos + y, w, h).build());
        if (!label.equals(name.getString())) b.setTooltip(Tooltip.create(name));
        b.active = active; return b;
    }

    private void controls() { controls(false); }
    /**
     * Rebuilds every widget from scratch. Typed text survives because it is copied into the cache
     * first. The cache reloads from the model only when refresh is set or the context changes:
     * selecting a different object in the properties drawer reloads the fields, while toggling a
     * layer keeps the typed text.
     */
    private void controls(boolean refresh) {
        if (nameField != null) cachedName = nameField.getValue();
        if (typeField != null) cachedType = typeField.getValue();
        if (noteField != null) cachedNote = noteField.getValue();
        if (colorField != null) cachedColor = colorField.getValue();
        Object context = drawer == Drawer.MANAGE ? (project == null ? null : project.id())
            : drawer == Drawer.PROPERTY ? selected : drawer;
        if (refresh || !Objects.equals(fieldContext, context)) {
            ObjectRow o = selectedObject();
            cachedName = drawer == Drawer.MANAGE ? (project == null ? "" : project.name()) : o == null ? "" : o.style().name();
            cachedType = o == null ? "" : o.style().type(); cachedNote = o == null ? "" : o.style().note();
            cachedColor = o == null ? "" : String.format("%06X", o.style().color());
            fieldLocked = o != null && o.style().locked(); fieldVisible = o == null || o.style().visible();
            fieldContext = context;
        }
        // Focus is cleared before clearWidgets so no removed edit box keeps it. The field
        // references are nulled because field() returns null for rows scrolled out of view.
        rightScroll = Mth.clamp(rightScroll, 0, maxRightScroll()); setFocused(null); clearWidgets();
        colorField = null; noteField = null; typeField = null; nameField = null;
        // With a desk and imageWidth 400, tabW = min(96, 150) = 96 and maxTabs = (400 - 104) / 96
        // = 3.
        int x = 10, tabW = menu.portable() ? Math.min(160, imageWidth - 98) : Math.min(96, (imageWidth - 100) / 2);
        List<Integer> shown = new ArrayList<>();
        // Indices into tabIds of the tabs not closed locally. Closing a tab only hides it on this
        // screen.
        for (int i = 0; i < tabIds.size(); i++) if (!closedTabs.contains(tabIds.get(i))) shown.add(i);
        // tabStart is clamped because closing tabs can shrink the shown list below the current
        // page start.
        int maxTabs = Math.max(1, (imageWidth - 104) / tabW); tabStart = Mth.clamp(tabStart, 0, Math.max(0, shown.size() - 1));
        for (int j = tabStart; j < Math.min(shown.size(), tabStart + maxTabs); j++) {
            int i = shown.get(j); UUID id = tabIds.get(i); boolean active = project != null && project.id().equals(id);
            // The active tab shows a bullet, the live project name, its revision and a star when
            // there are unsaved changes. The other tabs use the names from the last response.
            String n = (active ? "● " : "") + (active ? project.name() : tabNames.get(i)) + (active ? " v" + project.revision() + (dirty ? " *" : "") : "");
            // Tab switching is disabled while a legacy project is shown.
            Button tab = button(Component.literal(shortText(n, tabW - 16)), x, 7, tabW - 3, 16, () -> switchProject(id), !legacy);
            tab.setTooltip(Tooltip.create(Component.literal(tabNames.get(i) + " · " + menu.dimension() + (active ? " · v" + project.revision() : ""))));
            x += tabW;
        }
        if (!menu.portable()) button(Component.literal("+"), imageWidth - 85, 7, 16, 16,
            () -> action(EngineeringNetworking.Action.NEW), !dirty && readable);
        // Pages through the tabs and wraps modulo the shown count. With 5 shown and 3 per page,
        // tabStart goes 0, 3, then 6 % 5 = 1.
        if (shown.size() > maxTabs) button(Component.literal("›"), imageWidth - (menu.portable() ? 85 : 65), 7, 16, 16,
            () -> { tabStart = (tabStart + maxTabs) % shown.size(); controls(); }, true);
        // Hides the active tab and sends SELECT with no target. It is offered only for a saved
        // project (revision above 0) without unsaved changes.
        if (!menu.portable() && project != null && project.revision() > 0) button(Component.literal("−"), imageWidth - 45, 7, 16, 16,
            () -> { closedTabs.add(project.id()); request(EngineeringNetworking.Action.SELECT, EngineeringNetworking.NONE, "", "", "", 0, false, true); controls(); }, !dirty);
        if (menu.portable()) {
            Button camera = button(Component.literal("▣"), imageWidth - 65, 7, 16, 16,
                () -> PhotoClient.enter(menu), true);
            camera.setTooltip(Tooltip.create(PhotoClient.tr("camera")));
            Button album = button(Component.literal("▤"), imageWidth - 45, 7, 16, 16,
                () -> PhotoClient.album(menu), true);
            album.setTooltip(Tooltip.create(PhotoClient.tr("album")));
        }
        button(Component.literal("×"), imageWidth - 25, 7, 16, 16, this::onClose, true);
        // The rail buttons stack downward at a 23-pixel pitch from just below the body top.
        int rx = layout.railX(), y = layout.bodyY() + 4;
        if (!menu.portable()) { rail("manage", rx, y, Drawer.MANAGE); y += 23; }
        rail("layers", rx, y, Drawer.LAYERS); y += 23;
        rail(menu.portable() ? "details" : "properties", rx, y, Drawer.PROPERTY); y += 23;
        if (menu.portable()) { button(tr("locate"), rx, y, 30, 20, this::locate, true); y += 23;
            button(tr("overview"), rx, y, 30, 20, this::overview, true);
        } else { rail("output", rx, y, Drawer.OUTPUT); y += 23;
            Button ai = button(Component.literal("AI"), rx, y, 30, 20, () -> {}, false);
            ai.setTooltip(Tooltip.create(tr("ai_later")));
        }
        // The zoom buttons are hidden while the object list covers their spot. "+" halves the step
        // and is disabled at the minimum of 2.
        if (!objectsOpen) {
        button(Component.literal("+"), 12, layout.bodyY() + 5, 16, 16, () -> zoom(-1), step > 2);
        button(Component.literal("−"), 12, layout.bodyY() + 24, 16, 16, () -> zoom(1), step < ExploredMap.MAX_STEP);
        if (!menu.portable()) button(Component.literal("◎"), 12, layout.bodyY() + 43, 16, 16, this::overview, true);
        }
        button(tr("objects"), 12, imageHeight - 28, 38, 17, () -> { objectsOpen = !objectsOpen; controls(); }, true);
        if (objectsOpen) objectControls();
        if (drawer != Drawer.NONE) drawerControls();
    }
    /**
     * Pressing the button of the open drawer closes it. Any switch resets the drawer scroll.
     */
    private void rail(String text, int x, int y, Drawer next) {
        button(tr(text), x, y, 30, 20, () -> { drawer = drawer == next ? Drawer.NONE : next; rightScroll = 0; controls(); }, true);
    }
    /**
     * A row is drawn only if its 16-pixel height fits between the drawer header and the footer.
     */
    private boolean rowVisible(int y) { return y >= layout.bodyY() + 20 && y + 16 <= imageHeight - 14; }
    /**
     * Rows sit 18 pixels apart and move up one row per scroll step. Row 3 with rightScroll 2 lands
     * at bodyY + 40. Rows that are not visible return null and are not added.
     */
    private Button row(String label, int row, Runnable action, boolean active) {
        int y = layout.bodyY() + 22 + row * 18 - rightScroll * 18; if (!rowVisible(y)) return null;
        return button(tr(label), layout.drawerX() + 7, y, layout.drawerWidth() - 14, 16, action, active);
    }
    private Button literalRow(String label, int row, Runnable action, boolean active) {
        int y = layout.bodyY() + 22 + row * 18 - rightScroll * 18; if (!rowVisible(y)) return null;
        return button(Component.literal(shortText(label, layout.drawerWidth() - 24)),
            layout.drawerX() + 7, y, layout.drawerWidth() - 14, 16, action, active);
    }
    /**
     * Editability follows the server's Editable flag. A null return means the row is scrolled
     * away, and callers then fall back to the cached value.
     */
    private EditBox field(String value, int row, int max, String hint) {
        int y = layout.bodyY() + 22 + row * 18 - rightScroll * 18;
        if (!rowVisible(y)) return null;
        EditBox f = new EditBox(font, leftPos + layout.drawerX() + 8, topPos + y, layout.drawerWidth() - 16, 16,
            tr(hint));
        f.setMaxLength(max); f.setValue(value); f.setEditable(editable); f.setTooltip(Tooltip.create(tr(hint)));
        addRenderableWidget(f); return f;
    }
    private void drawerControls() {
        switch (drawer) {
            case MANAGE -> {
                nameField = field(cachedName, 0, 64, "project_name");
                // Reads the live field when it exists, otherwise the cached name, so renaming
                // works even when the field row is scrolled out.
                row("rename", 1, () -> request(EngineeringNetworking.Action.RENAME, EngineeringNetworking.NONE,
                    nameField == null ? cachedName : nameField.getValue(), "", "", 0, false, true), editable && project != null);
                // Import needs at least one device bit set. Sync needs bit 0, a readable and saved
                // project, and no unsaved changes.
                row("import", 2, () -> action(EngineeringNetworking.Action.IMPORT), editable && devices != 0);
                row("save", 3, () -> action(EngineeringNetworking.Action.SAVE), editable && project != null);
                row("sync", 4, () -> action(EngineeringNetworking.Action.SYNC), readable && project != null && !dirty
                    && project.revision() > 0 && (devices & 1) != 0);
                // When there are unsaved changes, the confirmation sends RELOAD itself and stores
                // this RELOAD to run after the project reports clean.
                row("discard", 5, () -> confirmDiscard(() -> action(EngineeringNetworking.Action.RELOAD)), project != null);
                row("reopen_tabs", 6, () -> { closedTabs.clear(); tabStart = 0; controls(); }, !tabIds.isEmpty());
            }
            case LAYERS -> {
                toggle("regions", 0, regionsOn, () -> regionsOn = !regionsOn);
                toggle("routes", 1, routesOn, () -> routesOn = !routesOn);
                toggle("notes", 2, notesOn, () -> notesOn = !notesOn);
                toggle("markers", 3, markersOn, () -> markersOn = !markersOn);
                toggle("names", 4, namesOn, () -> namesOn = !namesOn);
                toggle("player", 5, playerOn, () -> playerOn = !playerOn);
                // The array order fixes the mode index that refreshMap passes to the raster.
                String[] modes = {"terrain", "height", "water", "regions_base", "slope"};
                for (int i = 0; i < modes.length; i++) {
                    // Picking a mode marks the texture dirty through style(), which makes
                    // refreshMap rasterise again.
                    int index = i; literalRow((mode == i ? "● " : "○ ") + tr(modes[i]).getString(), 7 + i, () -> { mode = index; style(); controls(); }, true);
                }
            }
            case PROPERTY -> {
                // The portable view has no edit fields. renderLabels draws the object's details as
                // text there instead.
                ObjectRow o = selectedObject(); if (o == null || menu.portable()) return;
                nameField = field(cachedName, 0, 64, "object_name");
                typeField = field(cachedType, 1, 64, "object_type");
                noteField = field(cachedNote, 2, 256, "object_note");
                colorField = field(cachedColor, 3, 6, "object_color");
                // Lock and visibility take effect at once: each toggle sends an EDIT with the
                // current field values.
                toggle("locked", 4, fieldLocked, () -> { fieldLocked = !fieldLocked; applyStyle(); });
                toggle("visible", 5, fieldVisible, () -> { fieldVisible = !fieldVisible; applyStyle(); });
                row("apply", 6, this::applyStyle, editable);
                row("focus", 7, () -> focus(o), true);
            }
            default -> {}
        }
    }
    /**
     * Inside the properties drawer a toggle is active only when editable. Layer toggles elsewhere
     * are always active. The handler rebuilds the widgets so the check mark updates.
     */
    private void toggle(String label, int row, boolean enabled, Runnable run) {
        literalRow((enabled ? "☑ " : "☐ ") + tr(label).getString(), row, () -> {
            run.run(); controls();
        }, drawer != Drawer.PROPERTY || editable);
    }
    /**
     * The colour is parsed as hexadecimal, so "FF8800" becomes 0xFF8800. Text that is not hex,
     * such as "GG0000", throws, shows color_error and sends nothing.
     */
    private void applyStyle() {
        ObjectRow o = selectedObject(); if (o == null || !editable) return;
        try {
            int color = Integer.parseInt(colorField == null ? cachedColor : colorField.getValue(), 16);
            request(EngineeringNetworking.Action.EDIT, o.id(), nameField == null ? cachedName : nameField.getValue(),
                typeField == null ? cachedType : typeField.getValue(), noteField == null ? cachedNote : noteField.getValue(),
                color, fieldLocked, fieldVisible);
        } catch (NumberFormatException invalid) { message = "color_error"; messageAge = 0; }
    }
    /**
     * Groups come in a fixed order, each with a header that shows its count. y advances for every
     * row, drawn or not, so objectScroll shifts the whole list by whole 18-pixel rows.
     */
    private void objectControls() {
        int w = objectWidth(), y = layout.bodyY() + 21 - objectScroll * 18;
        for (String group : List.of("regions", "routes", "notes")) {
            long count = objects.stream().filter(o -> o.group().equals(group)).count();
            if (y >= layout.bodyY() + 21 && y + 16 <= imageHeight - 33) button(Component.literal((collapsed.contains(group) ? "▸ " : "▾ ") + tr(group).getString() + " " + count), 13, y, w - 12, 16,
                () -> { if (!collapsed.add(group)) collapsed.remove(group); controls(); }, true); y += 18;
            if (collapsed.contains(group)) continue;
            for (ObjectRow o : objects) if (o.group().equals(group)) {
                if (y >= layout.bodyY() + 21 && y + 16 <= imageHeight - 33) {
                    Button b = button(Component.literal(shortText((o.id().equals(selected) ? "● " : "") + o.style().name(), w - 24)),
                        16, y, w - 18, 16, () -> {
                        // Selecting a row also centres the map on it. On the portable view it
                        // opens the details drawer.
                        selected = o.id(); focus(o); if (menu.portable()) drawer = Drawer.PROPERTY;
                        rightScroll = 0; controls();
                    }, true);
                    b.setTooltip(Tooltip.create(Component.literal(
                        String.join("\n", o.details().stream().filter(v -> !v.isBlank()).toList()))));
                } y += 18;
            }
        }
    }
    /**
     * At least 100 pixels, otherwise 22% of the width: 600 gives 132.
     */
    private int objectWidth() { return Math.max(100, (int) (imageWidth * 0.22)); }
    /**
     * Returns null when nothing is selected or the selected id is no longer among the rows.
     */
    private ObjectRow selectedObject() { return objects.stream().filter(o -> o.id().equals(selected)).findFirst().orElse(null); }
    private void switchProject(UUID id) { confirmDiscard(() -> request(EngineeringNetworking.Action.SELECT, id, "", "", "", 0, false, true)); }
    /**
     * With no unsaved changes, next runs at once. Otherwise a confirmation screen replaces this
     * one and comes back either way. On yes, RELOAD is sent for the current project and next waits
     * in afterDiscard until a clean response arrives. On no, nothing is sent.
     */
    private void confirmDiscard(Runnable next) {
        if (!dirty) { next.run(); return; }
        minecraft.setScreen(new ConfirmScreen(ok -> {
            minecraft.setScreen(this);
            if (ok) { request(EngineeringNetworking.Action.RELOAD, project == null ? EngineeringNetworking.NONE : project.id(), "", "", "", 0, false, true); afterDiscard = next; }
        }, tr("discard_title"), tr("discard_description")));
    }
    private void action(EngineeringNetworking.Action action) { request(action, EngineeringNetworking.NONE, "", "", "", 0, false, true); }
    /**
     * VIEW requests are dropped while an earlier request is unanswered, so tick polling does not
     * pile up. Other actions always go out and set the processing message. Each request takes a
     * new serial, registered with the menu before sending. It carries the current revision (0
     * without a project) and the view centre and step.
     */
    private void request(EngineeringNetworking.Action action, UUID target, String name, String kind, String note, int color, boolean locked, boolean visible) {
        if (action == EngineeringNetworking.Action.VIEW && waiting) return;
        if (action != EngineeringNetworking.Action.VIEW) { message = "processing"; messageAge = 0; }
        int n = serial++; menu.expect(n); lastSent = n; waiting = true; waitTicks = 0;
        PacketDistributor.sendToServer(new EngineeringNetworking.Request(menu.containerId, menu.session(), n,
            action, target, project == null ? 0 : project.revision(), cx, cz, step, name, kind, note, color, locked, visible));
    }
    /**
     * Ticks since the message was last set. containerTick resets it to ready after 120.
     */
    private int messageAge;

    @Override protected void containerTick() {
        super.containerTick(); age++; messageAge++;
        // Any message except loading falls back to ready after 120 ticks.
        if (messageAge > 120 && !message.equals("loading")) message = "ready";
        // waiting expires after 30 ticks without a response, so VIEW polling resumes even if a
        // reply is lost.
        if (waiting && ++waitTicks > 30) waiting = false;
        // The page is parsed only when the menu's response version moves, once per response rather
        // than once per tick.
        if (menu.responseVersion() != seenResponse) {
            seenResponse = menu.responseVersion();
            // Only a reply to the newest request, or a later one, clears waiting. Older replies
            // still update the data below.
            if (menu.responseSerial() >= lastSent) waiting = false;
            CompoundTag data = menu.page();
            try {
                // Legacy mode applies only when there is no Project entry but there is a
                // LegacyProject compound. That compound is then read as the project.
                legacy = !data.contains("Project") && data.contains("LegacyProject", Tag.TAG_COMPOUND);
                EngineeringProjects.Project next = data.contains("Project", Tag.TAG_COMPOUND)
                    ? ProjectNbt.read(data.getCompound("Project")) : legacy
                    ? ProjectNbt.read(data.getCompound("LegacyProject")) : null;
                // Project equality decides whether the object rows and fields are rebuilt. A null
                // reply counts as changed only if a project was shown.
                boolean changed = next == null ? project != null : !next.equals(project);
                UUID nextId = next == null ? null : next.id();
                // A switch is a change of project id, not of contents. It resets the selection and
                // object scroll, and reframes the view below.
                boolean switched = !Objects.equals(seenProject, nextId);
                if (changed) project = next;
                dirty = data.getBoolean("Dirty"); editable = data.getBoolean("Editable");
                readable = data.getBoolean("Readable"); devices = data.getInt("Devices");
                terrainBounds = data.getIntArray("TerrainBounds");
                // A server message other than ready replaces the local one. A plain ready only
                // clears loading or processing, so a local error such as color_error stays until
                // it ages out.
                if (!data.getString("Message").equals("ready")) { message = data.getString("Message"); messageAge = 0; }
                else if (message.equals("loading") || message.equals("processing")) message = "ready";
                // The tab list is rebuilt on each response, and ProjectNbt.list bounds it at
                // MAX_DESK_PROJECTS entries.
                tabIds = new ArrayList<>(); tabNames = new ArrayList<>();
                for (Tag v : ProjectNbt.list(data, "Tabs", EngineeringProjects.MAX_DESK_PROJECTS)) { CompoundTag t = (CompoundTag) v; tabIds.add(t.getUUID("Id")); tabNames.add(t.getString("Name")); }
                // The shown project is added as a tab when the server list lacks it. Its label is
                // the legacy label or the name with a star.
                if (project != null && !tabIds.contains(project.id())) { tabIds.add(project.id()); tabNames.add(legacy ? tr("legacy").getString() : project.name() + " *"); }
                // The selection survives a change only if an object with the same id still exists.
                if (changed) { objects = rows(project); if (selectedObject() == null) selected = null; }
                mapComplete = data.getBoolean("MapComplete");
                mapKnown = data.getInt("MapKnown"); mapFull = data.getBoolean("MapFull");
                if (switched) { seenProject = nextId; selected = null; objectScroll = 0; }
                // A widget rebuild drops focus, so it runs only when the project or one of the
                // recorded control inputs changed. A changed project also forces the fields to
                // reload.
                if (changed || controlEditable != editable || controlDirty != dirty || controlDevices != devices || controlTabs != tabIds.size()) {
                    controlEditable = editable; controlDirty = dirty; controlDevices = devices; controlTabs = tabIds.size();
                    controls(changed);
                }
                if (switched && project != null) overview();
                // The deferred action is cleared before it runs, so it runs once even if it
                // triggers further responses.
                if (afterDiscard != null && !dirty) { Runnable nextAction = afterDiscard; afterDiscard = null; nextAction.run(); }
            } catch (RuntimeException invalid) { message = "invalid"; readable = false; }
        }
        // Polls VIEW every 4 ticks while the map is still arriving, then every 20. request()
        // suppresses the poll while waiting.
        if (age % (mapComplete ? 20 : 4) == 0) action(EngineeringNetworking.Action.VIEW);
    }
    /**
     * Builds one list row per region, route and note, with an anchor point used for focusing,
     * labels and hit tests. A region anchors at the mean of its vertices: (0,0), (10,0), (10,20),
     * (0,20) gives (5, 10). A route anchors at its first node and a note at its capture position.
     */
    private List<ObjectRow> rows(EngineeringProjects.Project p) {
        if (p == null) return List.of(); List<ObjectRow> out = new ArrayList<>();
        for (EngineeringProjects.Region r : p.regions()) {
            SurveyData.Area a = r.source(); double x = a.boundary().stream().mapToInt(SurveyData.Point::x).average().orElse(0), z = a.boundary().stream().mapToInt(SurveyData.Point::z).average().orElse(0);
            out.add(new ObjectRow(a.id(), r.style(), "regions", x, z, List.of(r.style().name(), r.style().type(), tr("vertices", a.boundary().size()).getString(), r.style().note())));
        }
        for (EngineeringProjects.Route r : p.routes()) {
            SurveyData.Point a = r.nodes().get(0); out.add(new ObjectRow(r.id(), r.style(), "routes", a.x(), a.z(), List.of(r.style().name(), r.style().type(), r.style().note())));
        }
        for (EngineeringProjects.Note n : p.notes()) {
            RadioNotes.Capture c = n.source().capture(); out.add(new ObjectRow(n.source().id(), n.style(), "notes", c.x(), c.z(), List.of(n.style().name(), "XYZ " + c.x() + ", " + c.y() + ", " + c.z(), tr("original_author", c.authorName()).getString(), tr("original_time", c.gameTime()).getString(), c.heading().name(), n.source().text(), n.style().note())));
        }
        // The result is immutable, so rows() is the only way the object list changes.
        return List.copyOf(out);
    }
    /**
     * A dirty texture also defeats refreshMap's early return, so the next frame rasterises again.
     */
    private void style() {
        mapTextureDirty = true;
    }

    /**
     * Skipped unless the cache version, centre, step or mode changed or the texture is marked
     * dirty. Grid column c covers world x = cx + (c - 48) * step, so at step 4 column 50 is cx +
     * 8.
     */
    private void refreshMap() {
        if (mapVersion == menu.mapCache.version() && rasterX == cx && rasterZ == cz
            && rasterStep == step && rasterMode == mode && !mapTextureDirty) return;
        styled = menu.mapCache.raster(cx, cz, step, mode);
        // Flags are cleared first, so a cell without a sample or full cover keeps flag 0, reads as
        // unknown in sampleIndex, and gets no fill or marker.
        Arrays.fill(flags, (byte) 0);
        Arrays.fill(heights, Integer.MIN_VALUE);
        for (int i = 0; i < TabletMaps.CELLS; i++) {
            int x = cx + ((i % TabletMaps.GRID) - 48) * step, z = cz + ((i / TabletMaps.GRID) - 48) * step;
            TabletMaps.Sample sample = menu.mapCache.at(x, z);
            // a cell counts only if all 4x4 raster pixels behind it are opaque
            boolean covered = true;
            for (int dy = 0; dy < 4; dy++) for (int dx = 0; dx < 4; dx++) covered &=
                styled[(i / TabletMaps.GRID * 4 + dy) * ExploredMap.PIXELS + (i % TabletMaps.GRID) * 4 + dx] >>> 24 == 255;
            if (sample != null && covered) {
                flags[i] = sample.flags(); rgb[i] = sample.rgb(); heights[i] = sample.height();
            }
        }
        // Records which grid flags and heights belong to, for sampleIndex().
        sampleX = cx; sampleZ = cz; sampleStep = step; rasterX = cx; rasterZ = cz;
        // The texture is marked dirty so renderBg uploads the new raster.
        rasterStep = step; rasterMode = mode; mapVersion = menu.mapCache.version(); mapTextureDirty = true;
    }
    /**
     * Does nothing before the player exists. Otherwise it centres on the player's block and
     * requests that area.
     */
    private void locate() { if (minecraft.player != null) { cx = aligned(minecraft.player.getBlockX()); cz = aligned(minecraft.player.getBlockZ()); action(EngineeringNetworking.Action.VIEW); } }
    /**
     * Fits the view to the union of the terrain bounds (read as minX, minZ, maxX, maxZ), the
     * object anchors and every region vertex. The step comes from the spans and the view's aspect
     * ratio, and the centre is the midpoint: x from -100 to 300 centres on 100. With neither
     * objects nor bounds it only shows no_map.
     */
    private void overview() {
        if (objects.isEmpty() && terrainBounds.length != 4) { message = "no_map"; messageAge = 0; return; }
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY, minZ = minX, maxZ = maxX;
        if (terrainBounds.length == 4) { minX = terrainBounds[0]; minZ = terrainBounds[1]; maxX = terrainBounds[2]; maxZ = terrainBounds[3]; }
        for (ObjectRow o : objects) { minX = Math.min(minX, o.x()); maxX = Math.max(maxX, o.x()); minZ = Math.min(minZ, o.z()); maxZ = Math.max(maxZ, o.z()); }
        if (project != null) for (EngineeringProjects.Region r : project.regions()) for (SurveyData.Point p : r.source().boundary()) { minX = Math.min(minX, p.x()); maxX = Math.max(maxX, p.x()); minZ = Math.min(minZ, p.z()); maxZ = Math.max(maxZ, p.z()); }
        step = ExploredMap.overviewStep(maxX - minX, maxZ - minZ, (double) view.height() / view.width());
        cx = aligned((int) ((minX + maxX) * .5)); cz = aligned((int) ((minZ + maxZ) * .5)); action(EngineeringNetworking.Action.VIEW); controls();
    }
    /**
     * Stops any drag so a pending mouseDragged cannot move the centre off the object.
     */
    private void focus(ObjectRow o) { cx = aligned((int) o.x()); cz = aligned((int) o.z()); dragging = false; action(EngineeringNetworking.Action.VIEW); }
    /**
     * A positive d doubles the step (zooms out) and a negative d halves it, within 2 to MAX_STEP.
     * Step 8 with d = -1 gives 4. At a limit nothing changes and nothing is sent. The centre is
     * re-aligned because the grid can depend on the step.
     */
    private void zoom(int d) {
        int s = Mth.clamp(d > 0 ? step * 2 : step / 2, 2, ExploredMap.MAX_STEP);
        if (s == step) return; step = s; cx = aligned(cx); cz = aligned(cz); action(EngineeringNetworking.Action.VIEW); controls();
    }
    private int sampleIndex(int cell) {
        // Maps a cell of the current view into the grid last sampled by refreshMap. It returns -1
        // if the step changed since sampling, if the cell falls outside that grid, or if flag bit
        // KNOWN is clear. While dragging, cx can move ahead of sampleX. For example, with step 4 and
        // cx = sampleX + 8, view column c reads sampled column c + 2.
        if (cell < 0 || cell >= TabletMaps.CELLS || sampleStep != step) return -1;
        int x = cx + ((cell % TabletMaps.GRID) - 48) * step, z = cz + ((cell / TabletMaps.GRID) - 48) * step;
        int col = (x - sampleX) / step + 48, row = (z - sampleZ) / step + 48;
        if (col < 0 || col >= TabletMaps.GRID || row < 0 || row >= TabletMaps.GRID) return -1; int i = row * TabletMaps.GRID + col; return (flags[i] & TabletMaps.KNOWN) == 0 ? -1 : i;
    }
    /**
     * World to GUI-relative pixels, measured from the view centre at the current step.
     */
    private double sx(double x) { return view.screenX(x - cx, step); }
    private double sy(double z) { return view.screenY(z - cz, step); }
    /**
     * A one-pixel border, then the panel fill inside it.
     */
    private void panel(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(leftPos + x, topPos + y, leftPos + x + w, topPos + y + h, -6913693);
        g.fill(leftPos + x + 1, topPos + y + 1, leftPos + x + w - 1, topPos + y + h - 1, PANEL);
    }
    /**
     * Draws the frame, then clips to the map area and paints fog where no raster pixel covers it.
     */
    @Override protected void renderBg(GuiGraphics g, float partial, int mx, int my) {
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, -15263204);
        g.fill(leftPos + 3, topPos + 3, leftPos + imageWidth - 3, topPos + imageHeight - 3, -12237758);
        g.fill(leftPos + 6, topPos + 6, leftPos + imageWidth - 6, topPos + imageHeight - 6, -14341844);
        g.fill(leftPos + 8, topPos + 24, leftPos + imageWidth - 8, topPos + 25, -5668785);
        g.enableScissor(leftPos + view.left(), topPos + view.top(), leftPos + view.right(), topPos + view.bottom());
        g.fill(leftPos + view.left(), topPos + view.top(), leftPos + view.right(), topPos + view.bottom(), FOG);
        refreshMap();
        // The texture is created once and registered with the texture manager, and removed()
        // releases it. Nearest filtering keeps cells sharp when scaled up.
        if (mapTexture == null) {
            mapTexture = new DynamicTexture(ExploredMap.PIXELS, ExploredMap.PIXELS, false);
            mapTextureId = minecraft.getTextureManager().register("traverse_map", mapTexture);
            mapTexture.setFilter(false, false);
            mapTextureDirty = true;
        }
        // Uploads only after refreshMap or a style change marked the texture dirty, not every
        // frame.
        if (mapTextureDirty) {
            for (int i = 0; i < styled.length; i++) {
                int c = styled[i];
                // swap red and blue: ARGB raster into the texture's ABGR layout
                mapTexture.getPixels().setPixelRGBA(i % ExploredMap.PIXELS, i / ExploredMap.PIXELS, (c & 0xFF00FF00) | ((c & 255) << 16) | (c & 0xFF00) | (c >>> 16 & 255));
            }
            mapTexture.upload();
            mapTextureDirty = false;
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        int px = leftPos + view.left();
        // The square texture is view.width() on each side and centred on the view's vertical
        // middle, and the scissor crops the overhang. A view 300 wide and 200 tall places it 50
        // pixels above the view top.
        int py = topPos + (int) (view.top() + view.height() / 2.0 - view.width() / 2.0);
        g.blit(mapTextureId, px, py, view.width(), view.width(), 0.0F, 0.0F, ExploredMap.PIXELS, ExploredMap.PIXELS, ExploredMap.PIXELS, ExploredMap.PIXELS);
        // Marker dots are drawn for sampled cells with flag bit MARKER.
        if (markersOn) for (int cell = 0; cell < TabletMaps.CELLS; cell++) if (view.visible(cell)) { int i = sampleIndex(cell); if (i >= 0 && (flags[i] & TabletMaps.MARKER) != 0) dot(g, view.cellX(cell) + view.pixelsPerCell() / 2.0, view.cellY(cell) + view.pixelsPerCell() / 2.0, ACCENT, 1); }
        drawObjects(g);
        // A 7-pixel line from the player's dot along the yaw shows the facing.
        if (playerOn && minecraft.player != null) { double x = sx(minecraft.player.getX()), y = sy(minecraft.player.getZ()), a = Math.toRadians(minecraft.player.getYRot()); line(g, x, y, x - Math.sin(a) * 7, y + Math.cos(a) * 7, 0xFFFFFFFF, 1); dot(g, x, y, 0xFFFFFFFF, 2); }
        // The scissor ends before the panels so they can draw outside the map area.
        g.disableScissor(); panel(g, layout.railX() - 2, layout.bodyY(), 34, 119);
        if (objectsOpen) panel(g, 9, layout.bodyY(), objectWidth(), layout.bodyHeight() - 20);
        if (drawer != Drawer.NONE) panel(g, layout.drawerX(), layout.bodyY(), layout.drawerWidth(), drawerHeight());
    }
    /**
     * Content heights in pixels for each drawer. The portable details count wrapped lines at 11
     * pixels each. ExploredMap.maxScroll turns content height, visible height and the 18-pixel row
     * into the largest scroll offset.
     */
    private int maxRightScroll() {
        int content = switch (drawer) {
            case MANAGE -> 126; case LAYERS -> 216; case PROPERTY -> {
                ObjectRow o = selectedObject();
                if (o == null) yield 0;
                if (!menu.portable()) yield 144;
                int lines = 0;
                for (String part : String.join("\n", o.details()).split("\n")) lines += font.split(Component.literal(part), layout.drawerWidth() - 16).size();
                yield lines * 11;
            }
            default -> 0;
        };
        return ExploredMap.maxScroll(content, Math.max(18, Math.min(layout.bodyHeight() - 28,
            imageHeight - 14 - (layout.bodyY() + 22))), 18);
    }
    /**
     * 28 pixels of header plus 18 per row, capped at the body height: the layers drawer with 12
     * rows is 244 pixels.
     */
    private int drawerHeight() {
        int rows = switch (drawer) {
            case NONE -> 3; case MANAGE -> 7; case LAYERS -> 12; case PROPERTY -> selectedObject() == null ? 2
                : menu.portable() ? Math.max(3, selectedObject().details().size() * 2) : 8; case OUTPUT -> 3;
        };
        return Math.min(layout.bodyHeight(), 28 + rows * 18);
    }
    /**
     * Region fills and the inputs they were built from. fillX starts at Integer.MIN_VALUE so the
     * first draw always builds them.
     */
    private int[] fillCache = new int[TabletMaps.CELLS];
    private EngineeringProjects.Project fillProject;
    private UUID fillSelection;
    private int fillX = Integer.MIN_VALUE, fillZ, fillStep, fillFlags;
    /**
     * Fills are not drawn while dragging, so the cache, keyed on cx and cz, is not rebuilt for
     * each dragged position. Outlines, routes and labels still follow the drag.
     */
    private void drawObjects(GuiGraphics g) {
        if (project == null) return;
        if (regionsOn && !dragging) {
            // A hash of the flag array is a cheap way to notice new sample data. The project is
            // compared by identity, and containerTick replaces it only on a change.
            int fh = Arrays.hashCode(flags);
            if (fillProject != project || !Objects.equals(fillSelection, selected)
                || fillX != cx || fillZ != cz || fillStep != step || fillFlags != fh) {
                byte[] visibleFlags = new byte[TabletMaps.CELLS];
                // Fills are limited to cells that sampleIndex reports as known.
                for (int i = 0; i < visibleFlags.length; i++) if (sampleIndex(i) >= 0) visibleFlags[i] = 1;
                fillCache = ProjectMapOverlay.fills(project, cx, cz, step, visibleFlags, selected);
                fillProject = project; fillSelection = selected; fillX = cx; fillZ = cz;
                fillStep = step; fillFlags = fh;
            }
            for (int cell = 0; cell < fillCache.length; cell++) if (fillCache[cell] != 0 && view.visible(cell)) {
                int x = leftPos + Mth.floor(view.cellX(cell)), y = topPos + Mth.floor(view.cellY(cell));
                g.fill(x, y, x + (int) Math.ceil(view.pixelsPerCell()), y + (int) Math.ceil(view.pixelsPerCell()), fillCache[cell]);
            }
        }
        if (regionsOn) for (EngineeringProjects.Region r : project.regions()) if (r.style().visible()) {
            SurveyData.Area a = r.source(); new TabletRegions.Region(a.id(), r.style().name(), a.boundary()); int color = r.style().color();
            // Each edge runs from vertex i to vertex i + 1 modulo the count, which closes the
            // polygon. The selected region is drawn two pixels thick in the highlight colour.
            boolean active = a.id().equals(selected); for (int i = 0; i < a.boundary().size(); i++) { SurveyData.Point p = a.boundary().get(i), q = a.boundary().get((i + 1) % a.boundary().size()); line(g, sx(p.x()), sy(p.z()), sx(q.x()), sy(q.z()), active ? -598895 : 0xFF000000 | color, active ? 2 : 1); }
        }
        if (routesOn) for (EngineeringProjects.Route r : project.routes()) if (r.style().visible()) {
            // Routes are open polylines, so there is no closing edge.
            for (int i = 1; i < r.nodes().size(); i++) { SurveyData.Point a = r.nodes().get(i - 1), b = r.nodes().get(i); line(g, sx(a.x()), sy(a.z()), sx(b.x()), sy(b.z()), 0xFF000000 | r.style().color(), r.id().equals(selected) ? 2 : 1); }
        }
        // Sorting on "not selected" puts the selected object first, since false orders before
        // true, so its label claims space before any overlapping label.
        List<int[]> labels = new ArrayList<>(); List<ObjectRow> ordered = new ArrayList<>(objects); ordered.sort(Comparator.comparing(o -> !o.id().equals(selected)));
        for (ObjectRow o : ordered) {
            if (!visible(o)) continue; double x = sx(o.x()), y = sy(o.z()); if (!view.contains(x, y)) continue;
            if (o.group().equals("notes")) dot(g, x, y, 0xFF000000 | o.style().color(), o.id().equals(selected) ? 3 : 2);
            if (namesOn) {
                String label = shortText(o.style().name(), Math.min(110, view.width() / 3)); int px = (int) x - font.width(label) / 2, py = (int) y + 5;
                // A label whose padded rectangle overlaps one already placed is skipped.
                int[] rect = {px - 3, py - 2, px + font.width(label) + 3, py + 11}; if (labels.stream().anyMatch(b -> rect[0] < b[2] && rect[2] > b[0] && rect[1] < b[3] && rect[3] > b[1])) continue; labels.add(rect);
                g.fill(leftPos + px - 2, topPos + py - 1, leftPos + px + font.width(label) + 2, topPos + py + 9, -1071371988);
                g.drawString(font, label, leftPos + px, topPos + py, o.id().equals(selected) ? ACCENT : TEXT, false);
            }
        }
    }
    /**
     * Hidden in the object's style, or its layer is switched off. Any group other than regions or
     * routes follows the notes layer.
     */
    private boolean visible(ObjectRow o) {
        if (!o.style().visible()) return false; return switch (o.group()) { case "regions" -> regionsOn; case "routes" -> routesOn; default -> notesOn; };
    }
    /**
     * A filled square of side 2 * radius + 1, drawn only when its centre is inside the view.
     */
    private void dot(GuiGraphics g, double x, double y, int color, int radius) { if (view.contains(x, y)) g.fill(leftPos + (int) x - radius, topPos + (int) y - radius, leftPos + (int) x + radius + 1, topPos + (int) y + radius + 1, color); }
    /**
     * Clips the segment to the view, then plots steps + 1 squares along the longer axis. From
     * (0,0) to (10,3) that is 11 squares.
     */
    private void line(GuiGraphics g, double x1, double y1, double x2, double y2, int color, int thickness) {
        double[] c = TabletRegions.clip(x1, y1, x2, y2, view.left(), view.top(), view.right() - 1, view.bottom() - 1); if (c == null) return;
        int steps = Math.max(1, (int) Math.ceil(Math.max(Math.abs(c[2] - c[0]), Math.abs(c[3] - c[1]))));
        for (int i = 0; i <= steps; i++) { int x = leftPos + (int) Math.round(c[0] + (c[2] - c[0]) * i / steps), y = topPos + (int) Math.round(c[1] + (c[3] - c[1]) * i / steps); g.fill(x, y, x + thickness, y + thickness, color); }
    }


    /**
     * Map status flags copied from each response page.
     */
    private boolean mapComplete; private int mapKnown; private boolean mapFull;
    /**
     * The inputs of the last raster. rasterX starts at Integer.MIN_VALUE so the first refreshMap
     * always runs.
     */
    private long mapVersion = -1; private int rasterX = Integer.MIN_VALUE, rasterZ, rasterStep, rasterMode;
    /**
     * Used only when it holds exactly four values.
     */
    private int[] terrainBounds = new int[0];

    /**
     * Coordinates here are GUI-relative. The scale bar is 32 pixels, labelled 32 * step /
     * pixelsPerCell metres: step 4 at 4 pixels per cell reads 32 m.
     */
    @Override protected void renderLabels(GuiGraphics g, int mx, int my) {
        if (!objectsOpen) {
            int bar = 32, px = 38, py = imageHeight - 39;
            g.fill(px, py, px + bar, py + 1, MUTED); g.fill(px, py - 2, px + 1, py + 2, MUTED);
            g.fill(px + bar - 1, py - 2, px + bar, py + 2, MUTED);
            g.drawString(font, Math.round(bar * step / view.pixelsPerCell()) + " m", px, py - 11, MUTED, false);
            g.drawString(font, "N ↑", imageWidth - 64, layout.bodyY() + 6, MUTED, false);
        }
        String version = project == null ? tr("no_project").getString()
            : project.name() + " · v" + project.revision() + (dirty ? " *" : "");
        if (menu.portable()) version += project == null ? "" : " · " + tr("readonly").getString();
        // The footer stops short of an open drawer. A legacy project replaces the version text
        // entirely.
        if (legacy) version = tr("legacy").getString(); int footerRight = drawer == Drawer.NONE ? imageWidth - 10 : layout.drawerX() - 4;
        g.fill(52, imageHeight - 25, footerRight, imageHeight - 8, -534435540); fitted(g, version, 55, imageHeight - 20, footerRight - 60, MUTED);
        if (!mapComplete) fitted(g, tr("map_receiving").getString(), 40, layout.bodyY() + 22, imageWidth - 100, MUTED);
        else if (mapFull) fitted(g, tr("map_full").getString(), 40, layout.bodyY() + 22, imageWidth - 100, ACCENT);
        if (objectsOpen) fitted(g, tr("objects").getString(), 15, layout.bodyY() + 6, objectWidth() - 12, TEXT);
        if (drawer != Drawer.NONE) {
            String title = switch (drawer) { case MANAGE -> "manage"; case LAYERS -> "layers"; case PROPERTY -> menu.portable() ? "details" : "properties"; case OUTPUT -> "output"; case NONE -> ""; };
            fitted(g, tr(title).getString(), layout.drawerX() + 7, layout.bodyY() + 6, layout.drawerWidth() - 14, ACCENT);
            if (drawer == Drawer.OUTPUT) paragraph(g, tr("output_later").getString(), layout.drawerX() + 8, layout.bodyY() + 25, layout.drawerWidth() - 16, imageHeight - 16);
            if (drawer == Drawer.PROPERTY) {
                ObjectRow obj = selectedObject();
                if (obj == null) paragraph(g, tr("select_object").getString(), layout.drawerX() + 8, layout.bodyY() + 25, layout.drawerWidth() - 16, imageHeight - 16);
                else if (menu.portable()) paragraph(g, String.join("\n", obj.details()), layout.drawerX() + 8, layout.bodyY() + 25 - rightScroll * 18, layout.drawerWidth() - 16, imageHeight - 16);
            }
        }
        // The empty-state hint appears only with no panel open, no project and an empty map cache.
        if (drawer == Drawer.NONE && !objectsOpen && project == null && menu.mapCache.size() == 0) fitted(g, tr(menu.portable() ? "tablet_empty" : "desk_empty").getString(), 40, layout.bodyY() + 8, imageWidth - 95, MUTED);
    }
    /**
     * Lines above the drawer header or reaching bottom are skipped but still advance y. Shifting
     * the start y by the scroll therefore scrolls the text.
     */
    private void paragraph(GuiGraphics g, String text, int x, int y, int w, int bottom) {
        for (String part : text.split("\n")) for (FormattedCharSequence line : font.split(Component.literal(part), w)) { if (y < layout.bodyY() + 22 || y + 9 >= bottom) { y += 11; continue; } g.drawString(font, line, x, y, TEXT, false); y += 11; }
    }
    /**
     * Cuts the text so that the text plus the ellipsis fits within width.
     */
    private String shortText(String text, int width) {
        return font.width(text) > width ? font.plainSubstrByWidth(text, Math.max(0, width - font.width("…"))) + "…" : text;
    }
    private void fitted(GuiGraphics g, String text, int x, int y, int width, int color) {
        g.drawString(font, shortText(text, width), x, y, color, false);
    }
    private boolean rightPanel(double x, double y) { return drawer != Drawer.NONE && in(x, y, layout.drawerX(), layout.bodyY(), layout.drawerWidth(), drawerHeight()); }
    private boolean leftPanel(double x, double y) { return objectsOpen && in(x, y, 9, layout.bodyY(), objectWidth(), layout.bodyHeight() - 20); }
    /**
     * A map point is inside the view, outside both open panels, and left of the rail.
     */
    private boolean mapPoint(double x, double y) { return view.contains(x, y) && !rightPanel(x, y) && !leftPanel(x, y) && x < layout.railX() - 3; }
    /**
     * An anchor within 7 pixels wins first. Otherwise the cursor is converted to world space and
     * tested against visible regions. At 4 pixels per cell and step 8, a cursor 20 pixels right of
     * centre gives wx = cx + 40.
     */
    private ObjectRow at(double x, double y) {
        if (project == null) return null; for (ObjectRow o : objects) if (visible(o) && Math.hypot(sx(o.x()) - x, sy(o.z()) - y) < 7) return o;
        double wx = cx + (x - view.left() - view.width() / 2.0) * step / view.pixelsPerCell(), wz = cz + (y - view.top() - view.height() / 2.0) * step / view.pixelsPerCell();
        if (regionsOn) for (EngineeringProjects.Region r : project.regions()) if (r.style().visible() && TabletRegions.contains(new TabletRegions.Region(r.source().id(), r.style().name(), r.source().boundary()), wx, wz)) return objects.stream().filter(o -> o.id().equals(r.source().id())).findFirst().orElse(null); return null;
    }
    @Override public void render(GuiGraphics g, int mx, int my, float partial) {
        super.render(g, mx, my, partial); double x = mx - leftPos, y = my - topPos;
        // Hover details are wrapped to at most 200 pixels and capped at 12 lines.
        if (mapPoint(x, y)) { ObjectRow hover = at(x, y); if (hover != null) { List<FormattedCharSequence> lines = new ArrayList<>(); for (String part : hover.details()) if (!part.isBlank()) lines.addAll(font.split(Component.literal(part), Math.min(200, width - 32))); g.renderTooltip(font, lines.stream().limit(12).toList(), mx, my); } }
        if (in(x, y, 55, imageHeight - 27, imageWidth - 105, 23)) g.renderTooltip(font, tr("status_" + message), mx, my);
        // Over the manage drawer header, device bits 0, 1 and 2 show as check marks.
        if (drawer == Drawer.MANAGE && in(x, y, layout.drawerX(), layout.bodyY(), layout.drawerWidth(), 18))
            g.renderTooltip(font, tr("devices", (devices & 1) != 0 ? "✓" : "—", (devices & 2) != 0 ? "✓" : "—", (devices & 4) != 0 ? "✓" : "—"), mx, my);
        if (!message.equals("ready") && !message.equals("loading")) { String msg = shortText(tr("status_" + message).getString(), imageWidth - 24); g.fill(leftPos + 10, topPos + imageHeight - 11, leftPos + imageWidth - 10, topPos + imageHeight - 1, -535356900); g.drawString(font, msg, leftPos + 12, topPos + imageHeight - 10, ACCENT, false); }
    }
    /**
     * Widgets get the click first. Clicks on an open panel are absorbed so they do not reach the
     * map. A left click on the map starts a drag and records the starting centre and cursor.
     */
    @Override public boolean mouseClicked(double x, double y, int b) {
        for (GuiEventListener child : children()) {
            if (child.isMouseOver(x, y) && child.mouseClicked(x, y, b)) {
                setFocused(child); if (b == 0) setDragging(true); return true;
            }
        }
        setFocused(null); double lx = x - leftPos, ly = y - topPos; if (rightPanel(lx, ly) || leftPanel(lx, ly)) return true;
        if (b == 0 && mapPoint(lx, ly)) { dragging = true; dragX = cx; dragZ = cz; clickX = x; clickY = y; return true; } return false;
    }
    @Override public boolean mouseDragged(double x, double y, int b, double dx, double dy) {
        // dragX and dragZ accumulate unaligned doubles, so small moves add up, while cx and cz
        // snap to the grid on each event.
        if (dragging && b == 0) { dragX = Mth.clamp(dragX - view.dragWorld(dx, step), -TabletMaps.WORLD_LIMIT, TabletMaps.WORLD_LIMIT); dragZ = Mth.clamp(dragZ - view.dragWorld(dy, step), -TabletMaps.WORLD_LIMIT, TabletMaps.WORLD_LIMIT); cx = aligned((int) dragX); cz = aligned((int) dragZ); return true; } return super.mouseDragged(x, y, b, dx, dy);
    }
    @Override public boolean mouseReleased(double x, double y, int b) {
        // A release within 3 pixels of the press counts as a click. It selects the object under
        // the cursor, or clears the selection and closes the drawer. Either way, the area at the
        // final centre is requested.
        if (dragging && b == 0) { dragging = false; if (Math.hypot(x - clickX, y - clickY) < 3) { ObjectRow o = at(x - leftPos, y - topPos); if (o != null) { selected = o.id(); if (menu.portable()) drawer = Drawer.PROPERTY; rightScroll = 0; } else { selected = null; drawer = Drawer.NONE; } controls(); } action(EngineeringNetworking.Action.VIEW); return true; }
        return super.mouseReleased(x, y, b);
    }
    @Override public boolean mouseScrolled(double x, double y, double h, double v) {
        double lx = x - leftPos, ly = y - topPos; if (v == 0) return false;
        // Scrolling up moves a panel up by one row.
        if (rightPanel(lx, ly)) { rightScroll = Mth.clamp(rightScroll + (v > 0 ? -1 : 1), 0, maxRightScroll()); controls(); return true; }
        // Allows scrolling two rows past the object count, which leaves room for the group
        // headers.
        if (leftPanel(lx, ly)) { objectScroll = Mth.clamp(objectScroll + (v > 0 ? -1 : 1), 0, objects.size() + 2); controls(); return true; }
        // Zooms about the cursor. The centre shifts by the cursor offset in cells times the step
        // change, e.g. 10 cells with step 8 going to 4 moves cx by 40. The centre moves first, to
        // the step that zoom will pick, so the VIEW that zoom sends asks for the new area.
        if (mapPoint(lx, ly)) { double ox = (lx - view.left() - view.width() / 2.0) / view.pixelsPerCell(); double oz = (ly - view.top() - view.height() / 2.0) / view.pixelsPerCell(); int after = Mth.clamp(v > 0 ? step / 2 : step * 2, 2, ExploredMap.MAX_STEP); cx = aligned((int) Math.round(cx + ox * (step - after))); cz = aligned((int) Math.round(cz + oz * (step - after))); zoom(v > 0 ? -1 : 1); return true; }
        return super.mouseScrolled(x, y, h, v);
    }
    /**
     * Releases the registered texture so reopening the screen registers a fresh one.
     */
    @Override public void removed() {
        if (mapTextureId != null) {
            minecraft.getTextureManager().release(mapTextureId);
            mapTexture = null; mapTextureId = null;
        }
        super.removed();
    }
    /**
     * With unsaved changes a confirmation appears. Yes sets closeConfirmed so later closes skip
     * the prompt. No returns to this screen.
     */
    @Override public void onClose() { if (dirty && !closeConfirmed) minecraft.setScreen(new ConfirmScreen(ok -> { if (ok) { closeConfirmed = true; super.onClose(); } else minecraft.setScreen(this); }, tr("discard_title"), tr("discard_description"))); else super.onClose(); }
    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        // Escape goes through onClose so unsaved changes still prompt.
        if (key == InputConstants.KEY_ESCAPE) { onClose(); return true; }
        if (getFocused() instanceof EditBox edit && edit.isFocused()) {
            // Enter and keypad Enter apply the properties, or rename in the
            // manage drawer.
            if (key == InputConstants.KEY_RETURN || key == InputConstants.KEY_NUMPADENTER) { if (drawer == Drawer.PROPERTY) applyStyle(); else if (drawer == Drawer.MANAGE) request(EngineeringNetworking.Action.RENAME, EngineeringNetworking.NONE, edit.getValue(), "", "", 0, false, true); return true; }
            // While an edit box is focused, every key except Tab stops here, so typing never
            // reaches the screen's own key bindings.
            if (edit.keyPressed(key, scan, modifiers)) return true; if (key != InputConstants.KEY_TAB) return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }
    /**
     * NONE means no right-hand drawer is open.
     */
    private enum Drawer { NONE, MANAGE, LAYERS, PROPERTY, OUTPUT }
    /**
     * One list entry: the object id, its style, its group name, a world anchor for focus and hit
     * tests, and the detail lines used in tooltips.
     */
    private record ObjectRow(UUID id, EngineeringProjects.Style style, String group, double x, double z, List<String> details) {}
}
