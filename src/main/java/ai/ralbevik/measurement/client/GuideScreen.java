/*
 * Field manual screen whose chapters and page counts live in two parallel arrays indexed by
 * `chapter`. `init` lays out the panel, builds the chapter, page-turn and close buttons, and wraps
 * the current page's translated text into `lines`. Navigation changes `chapter`/`page`/`scroll`
 * and calls `rebuildWidgets`, which runs `init` again so the buttons and text match. `render`
 * draws the panel, then only the rows of `lines` from `scroll` onward that fit the body, and the
 * mouse wheel moves `scroll` within that range.
 */
package ai.ralbevik.measurement.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/** In-game field manual with chapters and pages. */
public final class GuideScreen extends Screen {
    private static final String[] CHAPTERS = {"start", "survey", "map", "radio", "desk", "help", "recipes"};
    /**
     * Each entry is the page count of the chapter at the same index in `CHAPTERS`; text keys take
     * the form `guide.haibaras_traverse.<chapter>.<page>`.
     */
    private static final int[] PAGES = {2, 3, 2, 1, 3, 2, 10};
    private int chapter;
    private int page;
    private int scroll;
    private int left;
    private int top;
    private int w;
    private int h;
    private int bodyX;
    private int bodyY;
    private int bodyW;
    private int bodyH;
    private List<FormattedCharSequence> lines = List.of();

    public GuideScreen() {
        super(tr("title"));
    }

    private static Component tr(String suffix) {
        return Component.translatable("guide.haibaras_traverse." + suffix);
    }

    @Override
    protected void init() {
        // The panel is at most 390×264 and shrinks on small windows to leave an 8-pixel margin per
        // side.
        w = Math.min(390, width - 16);
        h = Math.min(264, height - 16);
        left = (width - w) / 2;
        top = (height - h) / 2;
        // Content begins after the opaque left index; body scrolling must be
        // confined away from that index and the bottom turn controls.
        bodyX = left + 107;
        bodyY = top + 57;
        bodyW = w - 123;
        bodyH = h - 85;

        // Chapter buttons share the height below the header. With h = 264, (264 - 44) / 7 = 31,
        // capped to 23, so each button is min(20, 22) = 20 tall.
        int chapterStep = Math.min(23, (h - 44) / CHAPTERS.length);
        for (int index = 0; index < CHAPTERS.length; index++) {
            // A per-iteration copy is needed because the lambda can only capture an effectively
            // final variable.
            int target = index;
            addRenderableWidget(Button.builder(tr(CHAPTERS[index]), button -> {
                        chapter = target;
                        page = 0;
                        scroll = 0;
                        // Rebuilding re-runs `init`, which refreshes the turn buttons' enabled
                        // state and rewraps the new page text.
                        rebuildWidgets();
                    })
                    .bounds(left + 10, top + 34 + index * chapterStep, 85, Math.min(20, chapterStep - 1)).build());
        }

        var previous = addRenderableWidget(Button.builder(Component.literal("‹"), button -> turn(-1))
                .bounds(bodyX, top + h - 25, 22, 18).build());
        // The turn buttons are disabled at the first and last pages, and `turn` clamps the page as
        // well.
        previous.active = page > 0;
        var next = addRenderableWidget(Button.builder(Component.literal("›"), button -> turn(1))
                .bounds(left + w - 36, top + h - 25, 22, 18).build());
        next.active = page < PAGES[chapter] - 1;
        addRenderableWidget(Button.builder(Component.literal("×"), button -> onClose())
                .bounds(left + w - 26, top + 7, 18, 18).build());

        lines = new ArrayList<>();
        // Splitting with limit -1 keeps trailing empty strings, so blank lines at the end of a
        // page survive as empty rows. Each non-empty paragraph is wrapped to `bodyW` pixels.
        for (String paragraph : tr(CHAPTERS[chapter] + "." + page).getString().split("\n", -1)) {
            if (paragraph.isEmpty())
                lines.add(FormattedCharSequence.EMPTY);
            else
                lines.addAll(font.split(Component.literal(paragraph), bodyW));
        }
        // The maximum scroll is the line count minus the visible rows (bodyH / 12). With h = 264,
        // bodyH is 179, giving 14 rows, so 20 lines allow a scroll of up to 6.
        scroll = Mth.clamp(scroll, 0, Math.max(0, lines.size() - bodyH / 12));
    }

    private void turn(int delta) {
        page = Mth.clamp(page + delta, 0, PAGES[chapter] - 1);
        scroll = 0;
        rebuildWidgets();
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // The wheel scrolls text only over the body rectangle; elsewhere the default handling
        // applies.
        if (x >= bodyX && x < bodyX + bodyW && y >= bodyY && y < bodyY + bodyH) {
            int visible = bodyH / 12;
            // Wheel up (positive `vertical`) moves back two lines and wheel down moves forward
            // two, clamped to the same range as in `init`.
            scroll = Mth.clamp(scroll + (vertical > 0 ? -2 : 2), 0, Math.max(0, lines.size() - visible));
            return true;
        }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Keep the world visible; the open field manual should not become a
        // blurred modal screen.
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // A translucent dim replaces the emptied `renderBackground`, so the world stays visible
        // behind the panel.
        g.fill(0, 0, width, height, 0x80202527);
        g.fill(left, top, left + w, top + h, 0xFF383B39);
        g.fill(left + 3, top + 3, left + w - 3, top + h - 3, 0xFFB09568);
        g.fill(left + 102, top + 30, left + w - 8, top + h - 30, 0xFFE6DCC3);
        g.drawString(font, title, left + 12, top + 12, 0xFF252C2D, false);
        g.drawString(font, tr(CHAPTERS[chapter]), bodyX, top + 37, 0xFF5C4633, false);

        // Small item strip for the current chapter, without obscuring text.
        String[] icons = switch (chapter) {
            case 1 -> new String[] {"survey_pen", "survey_stake"};
            case 2 -> new String[] {"map_tablet"};
            case 3 -> new String[] {"field_radio"};
            case 4 -> new String[] {"engineering_desk"};
            default -> new String[] {"positioning_module"};
        };
        // Chapters 0, 5 and 6 fall to the default icon. Icons are drawn leftward from the
        // top-right corner, 18 pixels apart.
        for (int i = 0; i < icons.length; i++) {
            var stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("haibaras_traverse", icons[i])));
            g.renderItem(stack, left + w - 31 - i * 18, top + 32);
        }

        // The scissor clips text to the body so long rows cannot spill over the index or the
        // controls.
        g.enableScissor(bodyX, bodyY, bodyX + bodyW, bodyY + bodyH);
        int visible = bodyH / 12;
        // Draws rows `scroll` through `scroll + visible - 1`, each 12 pixels below the previous
        // one.
        for (int i = scroll; i < lines.size() && i < scroll + visible; i++) {
            g.drawString(font, lines.get(i), bodyX, bodyY + (i - scroll) * 12, 0xFF343632, false);
        }
        g.disableScissor();

        g.drawCenteredString(font, (page + 1) + " / " + PAGES[chapter], bodyX + bodyW / 2, top + h - 20, 0xFF282B2B);
        // The arrow only appears when the page has more lines than fit in the body.
        if (lines.size() > visible) {
            g.drawString(font, "↕", left + w - 18, top + h - 41, 0xFF6C573E, false);
        }

        // Widgets render last so the buttons sit on top of the panel fills.
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
