/*
 * Browses the photos held by PhotoClient in two modes chosen by selected: a paged grid of six
 * thumbnails, newest first, or a detail view of one photo. init rebuilds every widget for the
 * current mode, and render redraws the thumbnails and text at the same positions. Each tick closes
 * the screen if the player is gone or the tablet in hand no longer matches PhotoClient.tablet, and
 * rebuilds the widgets when albumVersion changes. Export writes the PNG bytes on Util.ioPool and
 * posts the outcome back to the client thread. Closing hands control back to PhotoClient.reopen.
 */
package ai.ralbevik.measurement.client;

import ai.ralbevik.measurement.core.PhotoFormat;
import ai.ralbevik.measurement.platform.PhotoNetworking;
import ai.ralbevik.measurement.platform.PhotoStore.Photo;
import ai.ralbevik.measurement.platform.TabletData;

import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class PhotoAlbumScreen extends Screen {
    /**
     * Zero-based page index; init clamps it to the last page that holds photos.
     */
    private int page;
    /**
     * Null means grid mode; otherwise it is the id of the photo shown in the detail view.
     */
    private UUID selected;
    /**
     * Starts at -1, so the first tick rebuilds the widgets unless albumVersion is also -1.
     */
    private long version = -1;
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * When non-blank, this text replaces the shared PhotoClient.status line at the bottom of the
     * screen.
     */
    private String localStatus = "";
    /**
     * Non-null only in detail view; init resets it, so tick and the export callback never touch a
     * button from an earlier layout.
     */
    private Button save;

    public PhotoAlbumScreen() {
        super(PhotoClient.tr("album"));
    }

    /**
     * A linear search; it returns null when nothing is selected or the selected photo has left the
     * list.
     */
    private Photo photo() {
        return PhotoClient.photos.stream()
                .filter(p -> p.id().equals(selected))
                .findFirst().orElse(null);
    }

    private Button button(Component text, int x, int y, int w, Runnable run) {
        return addRenderableWidget(Button.builder(
                        text, b -> run.run())
                .bounds(x, y, w, 20)
                .build());
    }

    @Override
    protected void init() {
        clearWidgets();
        // Cleared before the layout is built; only the detail branch sets it again.
        save = null;
        button(PhotoClient.tr("back"), 8, 8, 48, () -> {
            if (selected != null) {
                selected = null;
                localStatus = "";
                rebuildWidgets();
            } else onClose();
        });
        button(PhotoClient.tr("camera"), width - 65, 8, 57,
                PhotoClient::resumeCamera);
        // A selection whose photo was deleted falls back to the grid here. The page clamp gives
        // (7-1)/6 = 1 as the last page for 7 photos, and Math.max keeps it at 0 for an empty list.
        if (photo() == null) {
            selected = null;
            page = Math.min(page, Math.max(0, (PhotoClient.photos.size() - 1) / 6));
            var previous = button(Component.literal("‹"), width / 2 - 62, height - 28, 28, () -> {
                page = Math.max(0, page - 1);
                rebuildWidgets();
            });
            previous.active = page > 0;
            var next = button(Component.literal("›"), width / 2 + 34, height - 28, 28, () -> {
                page++;
                rebuildWidgets();
            });
            // With 7 photos, page 0 enables next because 6 < 7, and page 1 disables it because 12
            // >= 7.
            next.active = (page + 1) * 6 < PhotoClient.photos.size();
            int cw = (width - 32) / 3;
            int ch = (height - 92) / 2;
            // Photos are shown newest first, so with 7 photos page 0 slot 0 is list index 6, and
            // page 1 slot 0 is index 0.
            for (int i = 0; i < 6 && page * 6 + i < PhotoClient.photos.size(); i++) {
                Photo p = PhotoClient.photos.get(
                    PhotoClient.photos.size() - 1 - (page * 6 + i));
                // A 3-by-2 grid: i % 3 gives the column and i / 3 the row, with a 4-pixel gap
                // between cells.
                int x = 12 + i % 3 * (cw + 4);
                int y = 38 + i / 3 * (ch + 4);
                // The buttons are blank click targets; render draws the thumbnail and label inside
                // the same cell.
                var hit = button(Component.literal(""), x, y, cw, () -> {
                    selected = p.id();
                    localStatus = "";
                    rebuildWidgets();
                });
                hit.setHeight(ch);
                hit.setTooltip(Tooltip.create(Component.literal(metadata(p))));
            }
        } else {
            save = button(PhotoClient.tr("export"), width / 2 - 52, height - 28, 104, this::export);
            // Export is enabled only once the photo's bytes are in PhotoClient.
            save.active = PhotoClient.bytes(selected) != null;
            button(PhotoClient.tr("folder"), width - 94, height - 28, 86, () -> {
                try {
                    Path folder = folder();
                    Files.createDirectories(folder);
                    Util.getPlatform().openFile(folder.toFile());
                } catch (Exception e) {
                    localStatus = PhotoClient.tr("io_error").getString();
                }
            });
            button(PhotoClient.tr("delete"), 8, height - 28, 64,
                () -> minecraft.setScreen(
                        new ConfirmScreen(ok -> {
                                    // This screen is restored before the delete is sent, whether
                                    // or not it was confirmed.
                                    minecraft.setScreen(this);
                                    if (ok) {
                                        PhotoClient.send(
                                                PhotoNetworking.Action.DELETE,
                                                selected, 0, new byte[0]);
                                        selected = null;
                                        rebuildWidgets();
                                    }
                                }, PhotoClient.tr("delete_title"),
                                PhotoClient.tr("delete_confirm"))));
        }
    }

    private Path folder() {
        return minecraft.gameDirectory.toPath()
                .resolve("haibaras_traverse_photos");
    }

    /**
     * Builds three lines (local time and author; region or the unnamed label with coordinates;
     * dimension), used as the grid tooltip and the detail header.
     */
    private String metadata(Photo p) {
        String when = TIME.format(Instant
                .ofEpochMilli(p.time())
                .atZone(ZoneId.systemDefault()));
        return when + " · " + p.author() + "\n" + (p.region().isBlank()
                ? PhotoClient.tr("unnamed").getString() : p.region())
                + " · XYZ " + p.x() + ", " + p.y() + ", " + p.z() + "\n"
                + p.dimension();
    }

    private void export() {
        Photo p = photo();
        if (p == null) return;
        // The bytes are fetched here on the client thread, and the worker only writes this array.
        byte[] bytes = PhotoClient.bytes(p.id());
        if (bytes == null) return;
        localStatus = PhotoClient.tr("exporting").getString();
        save.active = false;
        Util.ioPool().execute(() -> {
            String result;
            try {
                Files.createDirectories(folder());
                // The file stem combines the capture time in the local zone with the first 8
                // characters of the photo UUID.
                String stem = DateTimeFormatter
                        .ofPattern("yyyy-MM-dd_HH-mm-ss")
                        .format(Instant.ofEpochMilli(p.time())
                                .atZone(ZoneId.systemDefault())) + "_"
                        + p.id().toString().substring(0, 8);
                // CREATE_NEW fails when the name exists, so the loop tries stem.png, then
                // stem_1.png, stem_2.png and so on until a write succeeds.
                for (int i = 0;; i++) {
                    Path file = folder().resolve(stem + (i == 0 ? "" : "_" + i) + ".png");
                    try {
                        Files.write(file, bytes, StandardOpenOption.CREATE_NEW);
                        result = PhotoClient.tr("exported", file.getFileName()
                                .toString()).getString();
                        break;
                    } catch (FileAlreadyExistsException exists) {
                        // retry with the next unique name
                    }
                }
            } catch (Exception e) {
                result = PhotoClient.tr("io_error").getString();
            }
            String finalResult = result;
            // The result goes back to the client thread; save may be null by then if the view
            // changed, and then only the status text is updated.
            minecraft.execute(() -> {
                localStatus = finalResult;
                if (save != null) save.active = true;
            });
        });
    }

    @Override
    public void tick() {
        if (minecraft.player == null) {
            onClose();
            return;
        }
        try {
            // A tablet that no longer matches, or any failure while reading it, closes the album.
            if (!TabletData.read(minecraft.player.getItemInHand(PhotoClient.hand))
                    .equals(PhotoClient.tablet)) {
                onClose();
                return;
            }
        } catch (Exception e) {
            onClose();
            return;
        }
        if (version != PhotoClient.albumVersion) {
            version = PhotoClient.albumVersion;
            rebuildWidgets();
        }
        if (save != null) {
            // Export stays disabled while the status still shows the exporting text, so a second
            // export cannot start until the worker reports back.
            save.active = PhotoClient.bytes(selected) != null && !localStatus
                    .equals(PhotoClient.tr("exporting").getString());
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partial) {
        g.fill(0, 0, width, height, 0xF0181E22);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        super.render(g, mx, my, partial);
        g.drawCenteredString(font, PhotoClient.tr("count",
                PhotoClient.photos.size(), PhotoFormat.MAX_PHOTOS),
                width / 2, 12, 0xFFE8DAB9);
        Photo current = photo();
        // Uses the same cell layout as init, so each thumbnail sits inside its click target, inset
        // 3 pixels with 17 pixels kept at the bottom for the label.
        if (current == null) {
            int cw = (width - 32) / 3;
            int ch = (height - 92) / 2;
            for (int i = 0; i < 6 && page * 6 + i < PhotoClient.photos.size(); i++) {
                Photo p = PhotoClient.photos.get(
                    PhotoClient.photos.size() - 1 - (page * 6 + i));
                int x = 12 + i % 3 * (cw + 4);
                int y = 38 + i / 3 * (ch + 4);
                drawPhoto(g, p, x + 3, y + 3, cw - 6, ch - 17);
                // A photo with a blank region is labeled by its X and Z coordinates.
                String name = p.region().isBlank() ? (p.x() + ", " + p.z())
                        : p.region();
                g.drawString(font, font.plainSubstrByWidth(name, cw - 8),
                        x + 4, y + ch - 12, 0xFFEEE8D6, false);
            }
            if (PhotoClient.photos.isEmpty()) {
                g.drawCenteredString(font, PhotoClient.tr("empty"),
                        width / 2, height / 2, 0xFFB0B5AE);
            }
            // The page count is rounded up and never shown as 0: 7 photos give (7+5)/6 = 2, and an
            // empty album shows 1 / 1.
            g.drawCenteredString(font, Component.literal((page + 1)
                    + " / " + Math.max(1, (PhotoClient.photos.size() + 5) / 6)),
                    width / 2, height - 22, 0xFFEEE8D6);
        } else {
            int y = 34;
            for (String line : metadata(current).split("\n")) {
                g.drawCenteredString(font, font.plainSubstrByWidth(line, width - 24),
                        width / 2, y, 0xFFD1D0BC);
                y += 11;
            }
            // The detail image fills the area below the three metadata lines, at least 24 pixels
            // tall.
            drawPhoto(g, current, 12, 72, width - 24, Math.max(24, height - 118));
        }
        String feedback = localStatus.isBlank()
                ? PhotoClient.tr(PhotoClient.status).getString() : localStatus;
        g.drawCenteredString(font, font.plainSubstrByWidth(feedback, width - 20),
                width / 2, height - 40, 0xFFCEB27E);
    }

    private void drawPhoto(GuiGraphics g, Photo p, int x, int y, int w, int h) {
        ResourceLocation texture = PhotoClient.texture(p.id());
        g.fill(x, y, x + w, y + h, 0xFF101519);
        if (texture == null) {
            g.drawCenteredString(font, PhotoClient.tr("loading"),
                    x + w / 2, y + h / 2 - 4, 0xFFB0B5AE);
            return;
        }
        // The frame is taken from the enum by ordinal, and the scale fits the whole frame inside
        // the box without changing its shape. For a 160x120 frame in a 320x180 box, the scale is
        // min(2, 1.5) = 1.5, giving a 240x180 image drawn 40 pixels in from the left.
        PhotoFormat.Frame frame = PhotoFormat.Frame.values()[p.frame()];
        double scale = Math.min((double) w / frame.width,
                (double) h / frame.height);
        int iw = (int) (frame.width * scale);
        int ih = (int) (frame.height * scale);
        // The full frame-sized texture is drawn stretched to iw by ih.
        g.blit(texture, x + (w - iw) / 2, y + (h - ih) / 2, iw, ih,
                0, 0, frame.width, frame.height,
                frame.width, frame.height);
    }

    @Override
    public void onClose() {
        PhotoClient.reopen();
    }
}
