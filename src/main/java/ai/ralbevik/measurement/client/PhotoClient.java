/*
 * Runs the client side of a tablet camera. It asks the server to enter camera mode, then swaps in
 * first-person view with a pixelated, framed preview while active. It captures and uploads a photo
 * in chunks and downloads album images for display. All state lives in static fields shared by the
 * event handlers, the screens and the reply handler accept, and everything runs on the client
 * thread except the PNG encoding in takePhoto. A shot follows a fixed order: shutter sends SHOT, a
 * READY reply sets capture, the next HUD render grabs the frame, and SAVED or ERROR ends shooting.
 */
package ai.ralbevik.measurement.client;

import ai.ralbevik.measurement.core.PhotoFormat;
import ai.ralbevik.measurement.platform.EngineeringMenu;
import ai.ralbevik.measurement.platform.PhotoNetworking;
import ai.ralbevik.measurement.platform.PhotoStore;
import ai.ralbevik.measurement.platform.TabletData;

import com.google.gson.Gson;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.Util;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL30;

@EventBusSubscriber(modid = "haibaras_traverse", value = Dist.CLIENT)
public final class PhotoClient {
    private static final UUID NONE = new UUID(0, 0);
    private static final Gson JSON = new Gson();

    static UUID tablet = NONE;
    static InteractionHand hand = InteractionHand.MAIN_HAND;
    static PhotoFormat.Frame frame = PhotoFormat.Frame.LANDSCAPE_4_3;
    static double zoom = 1;
    static boolean active;
    static boolean shooting;
    static String status = "ready";
    static List<PhotoStore.Photo> photos = List.of();
    static long albumVersion;
    private static int ticks;
    private static boolean capture;
    private static UUID shot = NONE;
    private static TextureTarget pixelTarget;
    private static CameraType previousPerspective;
    private static boolean previousHideGui;
    private static boolean previousBob;
    private static UUID imageRequest;
    /**
     * Start time for both the shot timeout (30 s) and the image download timeout (15 s); shutter
     * and each GET overwrite it.
     */
    private static long requestAt;
    private static int imageIndex;
    private static ByteArrayOutputStream incoming;
    private record Image(ResourceLocation texture, byte[] png) {}
    public record Pose(int frame, float weight) {}
    private static final LinkedHashSet<UUID> wanted = new LinkedHashSet<>();
    /**
     * Access-ordered, so each get in texture or bytes marks an entry as recently used, and the
     * eviction in accept drops the least recently used first.
     */
    private static final LinkedHashMap<UUID, Image> images = new LinkedHashMap<>(16, .75F, true);

    private PhotoClient() {}
    public static Component tr(String key, Object... args) { return Component.translatable("screen.haibaras_traverse.photo_" + key, args); }
    private static Minecraft mc() { return Minecraft.getInstance(); }
    /**
     * Dropped without error when there is no server connection; hand, tablet and zoom are read
     * from the current static state at send time.
     */
    static void send(PhotoNetworking.Action action, UUID photo, int value, byte[] bytes) {
        if (mc().getConnection() != null) PacketDistributor.sendToServer(new PhotoNetworking.Request(action, hand, tablet, photo, value, zoom, bytes), new CustomPacketPayload[0]);
    }
    /**
     * Actions with no photo carry the current frame's ordinal as the value, so each simple action
     * also reports the frame.
     */
    static void send(PhotoNetworking.Action action) { send(action, NONE, frame.ordinal(), new byte[0]); }
    /**
     * Cached textures belong to one tablet's album, so switching to a different tablet releases
     * them; the album list stays empty until a LIST reply refills it.
     */
    private static void bindTablet(EngineeringMenu menu) { if (!tablet.equals(menu.tabletId())) clearImages(); tablet = menu.tabletId(); hand = menu.hand(); status = "ready"; photos = List.of(); }
    public static void enter(EngineeringMenu menu) { bindTablet(menu); send(PhotoNetworking.Action.ENTER); }
    public static void album(EngineeringMenu menu) { bindTablet(menu); mc().player.closeContainer(); mc().setScreen(new PhotoAlbumScreen()); send(PhotoNetworking.Action.LIST); }
    static void openAlbum() { finish(true); mc().setScreen(new PhotoAlbumScreen()); send(PhotoNetworking.Action.LIST); }
    static void resumeCamera() { send(PhotoNetworking.Action.ENTER); }
    /**
     * Ends the local camera without sending EXIT and asks the server to reopen instead; tick uses
     * this when the pause screen appears.
     */
    static void reopen() { finish(false); send(PhotoNetworking.Action.REOPEN); mc().setScreen(null); }
    /**
     * Saved view options are restored only if the camera was active, but notify sends EXIT even
     * when it was not.
     */
    static void finish(boolean notify) { if (active) { active = false; if (pixelTarget != null) { pixelTarget.destroyBuffers(); pixelTarget = null; } capture = false; shooting = false; mc().options.setCameraType(previousPerspective); mc().options.hideGui = previousHideGui; mc().options.bobView().set(previousBob); } if (notify) send(PhotoNetworking.Action.EXIT); }
    /**
     * 4:3 or 3:4 goes to 16:9, 16:9 or 9:16 goes to 21:9, anything else goes back to 4:3, so a
     * portrait frame comes out landscape. It is blocked while a shot is pending, so the frame
     * can't change before capture.
     */
    static void cycleAspectRatio() { if (shooting) return; frame = switch (frame) {
        case LANDSCAPE_4_3, PORTRAIT_3_4 -> PhotoFormat.Frame.LANDSCAPE_16_9;
        case LANDSCAPE_16_9, PORTRAIT_9_16 -> PhotoFormat.Frame.LANDSCAPE_21_9;
        default -> PhotoFormat.Frame.LANDSCAPE_4_3; }; send(PhotoNetworking.Action.POSE); }
    /**
     * Swaps each ratio with its portrait twin; a frame with no twin, such as 21:9, stays put, but
     * POSE is still sent.
     */
    static void rotate() { if (shooting) return; frame = switch (frame) {
        case LANDSCAPE_4_3 -> PhotoFormat.Frame.PORTRAIT_3_4; case PORTRAIT_3_4 -> PhotoFormat.Frame.LANDSCAPE_4_3;
        case LANDSCAPE_16_9 -> PhotoFormat.Frame.PORTRAIT_9_16; case PORTRAIT_9_16 -> PhotoFormat.Frame.LANDSCAPE_16_9; default -> frame; }; send(PhotoNetworking.Action.POSE); }
    /**
     * Only starts a shot when none is pending; the picture itself waits for the server's READY
     * reply.
     */
    static void shutter() { if (active && !shooting) { shooting = true; status = "saving"; requestAt = System.currentTimeMillis(); send(PhotoNetworking.Action.SHOT); } }
    /**
     * Moves one 0.1 step in the scroll direction whatever the scroll size. It rounds to one
     * decimal so steps don't drift (0.7 + 0.1 gives 0.7999…, which rounds to 0.8), then clamps to
     * the format's range; a zero delta only rounds.
     */
    static void zoom(double delta) { if (!shooting) zoom = Math.max(PhotoFormat.MIN_ZOOM, Math.min(PhotoFormat.MAX_ZOOM, Math.round((zoom + Math.signum(delta) * .1) * 10) / 10D)); }

    /**
     * frame is the reported frame ordinal, start is when the current raise or lower began, last is
     * the latest update, and raised tells whether the camera is up.
     */
    private record PoseState(int frame, long start, long last, boolean raised) {}
    private static final Map<UUID, PoseState> poses = new HashMap<>();

    public static Pose pose(UUID player) {
        PoseState s = poses.get(player);
        if (s == null) return null;
        long now = System.currentTimeMillis();
        // Entries are dropped once 6 s pass with no update, or below once a lowering has fully
        // finished.
        if (now - s.last > 6000) { poses.remove(player); return null; }
        float t = Math.min(1F, (now - s.start) / 250F);
        float w = s.raised ? t : 1 - t;
        if (w <= 0) { poses.remove(player); return null; }
        // The weight ramps over 250 ms and is smoothed with w²(3−2w): 125 ms after raising, t =
        // 0.5 and the weight is 0.5; at 50 ms, t = 0.2 and the weight is 0.104.
        return new Pose(s.frame, w * w * (3 - 2 * w));
    }

    public static void accept(PhotoNetworking.Reply r) {
        // POSE replies are handled for any player, keyed by the id in the photo field, before the
        // tablet filter; every other kind is ignored unless it names the bound tablet.
        if (r.kind() == PhotoNetworking.Kind.POSE) {
            long now = System.currentTimeMillis();
            PoseState old = poses.get(r.photo());
            // A negative value means lowered and keeps the last frame (0 if none). start is kept
            // while the raised state is unchanged, so the periodic POSE refreshes don't restart
            // the 250 ms ramp; last is always refreshed, which holds off the 6 s expiry.
            poses.put(r.photo(), new PoseState(r.value() < 0 ? (old == null ? 0 : old.frame) : r.value(),
                old != null && old.raised == (r.value() >= 0) ? old.start : now, now, r.value() >= 0));
            return;
        }
        if (!r.tablet().equals(tablet)) return;
        switch (r.kind()) {
            case ENTERED -> {
                // Only the first ENTERED saves the user's options; a repeat while active would
                // otherwise save the camera's own settings, and finish would restore those.
                if (!active) {
                    previousPerspective = mc().options.getCameraType();
                    previousHideGui = mc().options.hideGui;
                    previousBob = mc().options.bobView().get();
                }
                active = true;
                shooting = false;
                mc().options.setCameraType(CameraType.FIRST_PERSON);
                mc().options.hideGui = false;
                mc().options.bobView().set(false);
                mc().setScreen(null);
                mc().mouseHandler.grabMouse();
                status = "ready";
            }
            case STOPPED -> finish(false);
            case READY -> {
                // A READY that arrives after a timeout or exit is ignored; capture makes the next
                // HUD render take the picture.
                if (active && shooting) {
                    shot = r.photo();
                    capture = true;
                }
            }
            case SAVED -> { shooting = false; status = "saved"; }
            case ERROR -> { shooting = false; capture = false; status = r.text(); imageRequest = null; incoming = null; }
            case ALBUM -> {
                // On a parse failure the previous list stays and albumVersion is not bumped.
                try { photos = List.of(JSON.fromJson(r.text(), PhotoStore.Photo[].class)); albumVersion++; status = "ready"; }
                catch (RuntimeException bad) { status = "invalid"; }
            }
            // Drops every cached image, not just the deleted one, and refetches the list.
            case DELETED -> { clearImages(); albumVersion++; send(PhotoNetworking.Action.LIST); status = "deleted"; }
            case IMAGE -> {
                if (!r.photo().equals(imageRequest)) return;
                // A chunk out of order, or one that would push the total past MAX_BYTES, abandons
                // the whole download.
                if (r.value() != imageIndex || incoming.size() + r.bytes().length > PhotoFormat.MAX_BYTES) {
                    status = "invalid"; imageRequest = null; incoming = null; return;
                }
                incoming.writeBytes(r.bytes());
                imageIndex++;
                // A short chunk marks the end of the image
                if (r.bytes().length < PhotoFormat.CHUNK) {
                    // An image whose length is an exact multiple of CHUNK therefore needs a
                    // trailing empty chunk, which is what takePhoto sends.
                    byte[] bytes = incoming.toByteArray();
                    try {
                        NativeImage data = PhotoImages.decode(bytes);
                        DynamicTexture tex = new DynamicTexture(data);
                        tex.setFilter(false, false);
                        ResourceLocation location = mc().getTextureManager().register("traverse_photo", tex);
                        images.put(r.photo(), new Image(location, bytes));
                        status = "ready";
                        // Keeps at most 12 decoded textures; access order puts the least recently
                        // used first, and its GPU texture is released as it is evicted.
                        while (images.size() > 12) {
                            UUID oldest = images.keySet().iterator().next();
                            mc().getTextureManager().release(images.remove(oldest).texture());
                        }
                    } catch (Exception error) {
                        status = "invalid";
                    }
                    imageRequest = null;
                    incoming = null;
                }
            }
            default -> {}
        }
    }

    /**
     * On a miss the id is queued for download unless it is the one already in flight; the set
     * ignores duplicates, so repeated render calls queue it once.
     */
    static ResourceLocation texture(UUID id) { Image im = images.get(id); if (im != null) return im.texture(); if (!id.equals(imageRequest)) wanted.add(id); return null; }
    static byte[] bytes(UUID id) { Image im = images.get(id); return im == null ? null : im.png(); }
    static void clearImages() { for (Image image : images.values()) mc().getTextureManager().release(image.texture()); images.clear(); wanted.clear(); imageRequest = null; incoming = null; }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        ticks++;
        // Leaving the world resets everything: the camera, remote poses, cached textures and the
        // bound tablet.
        if (mc().player == null || mc().level == null) { finish(false); poses.clear(); if (!images.isEmpty()) clearImages(); tablet = NONE; return; }
        if (active) {
            // Reapplied every tick, so switching view or hiding the HUD by key has no lasting
            // effect while the camera is up.
            mc().options.setCameraType(CameraType.FIRST_PERSON); mc().options.hideGui = false;
            boolean valid;
            // The camera stays valid only while the item in the bound hand still reads as the
            // bound tablet and the player is alive; a read that throws counts as invalid.
            try { valid = TabletData.read(mc().player.getItemInHand(hand)).equals(tablet) && mc().player.isAlive(); }
            catch (RuntimeException invalid) { valid = false; }
            if (!valid) { finish(true); if (mc().screen instanceof CameraControlsScreen) mc().setScreen(null); return; }
            // Pausing ends the local camera but asks the server to reopen rather than exit; any
            // other screen except the controls overlay exits.
            if (mc().screen instanceof PauseScreen) { reopen(); return; }
            if (mc().screen != null && !(mc().screen instanceof CameraControlsScreen)) { finish(true); return; }
            // Re-sends the pose once a second at 20 ticks per second, well inside the 6 s expiry
            // in pose.
            if (ticks % 20 == 0) send(PhotoNetworking.Action.POSE);
            boolean alt = GLFW.glfwGetKey(mc().getWindow().getWindow(), GLFW.GLFW_KEY_LEFT_ALT) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(mc().getWindow().getWindow(), GLFW.GLFW_KEY_RIGHT_ALT) == GLFW.GLFW_PRESS;
            // Holding either Alt key shows the controls screen; releasing it closes the screen and
            // recaptures the mouse.
            if (alt && mc().screen == null) mc().setScreen(new CameraControlsScreen());
            else if (!alt && mc().screen instanceof CameraControlsScreen) { mc().setScreen(null); mc().mouseHandler.grabMouse(); }
            // The shot is given up after 30 s without SAVED or ERROR.
            if (shooting && System.currentTimeMillis() - requestAt > 30_000) { shooting = false; status = "timeout"; }
        }
        // Downloads run only while the album is open, one at a time and at most one start every 5
        // ticks, taking the oldest queued id.
        if (mc().screen instanceof PhotoAlbumScreen && ticks % 5 == 0 && imageRequest == null && !wanted.isEmpty()) {
            UUID next = wanted.iterator().next(); wanted.remove(next); imageRequest = next; incoming = new ByteArrayOutputStream(); imageIndex = 0; requestAt = System.currentTimeMillis(); send(PhotoNetworking.Action.GET, next, 0, new byte[0]);
        }
        // A stalled download is dropped after 15 s so the queue can move on.
        if (imageRequest != null && System.currentTimeMillis() - requestAt > 15_000) { imageRequest = null; incoming = null; status = "timeout"; }
    }

    @SubscribeEvent public static void fov(ViewportEvent.ComputeFov e) { if (active && e.usedConfiguredFov()) e.setFOV(PhotoFormat.fov(zoom)); }
    @SubscribeEvent public static void highlight(RenderHighlightEvent.Block e) { if (active) e.setCanceled(true); }
    @SubscribeEvent public static void hands(RenderHandEvent e) { if (active) e.setCanceled(true); }
    @SubscribeEvent public static void wheel(InputEvent.MouseScrollingEvent e) { if (active) { zoom(e.getScrollDeltaY()); e.setCanceled(true); } }
    /**
     * While the camera is up with no screen open, all mouse clicks are swallowed; only a
     * right-button press fires the shutter.
     */
    @SubscribeEvent public static void click(InputEvent.MouseButton.Pre e) { if (active && mc().screen == null) { e.setCanceled(true); if (e.getButton() == 1 && e.getAction() == 1) shutter(); } }
    /**
     * Use and attack keys do nothing and don't swing the arm while the camera is up.
     */
    @SubscribeEvent public static void interact(InputEvent.InteractionKeyMappingTriggered e) { if (active) { e.setCanceled(true); e.setSwingHand(false); } }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Pre e) {
        if (!active) return;
        e.setCanceled(true);
        GuiGraphics g = e.getGuiGraphics();
        // Pending GUI draws are flushed before the raw framebuffer blits.
        g.flush();
        pixelPreview();
        // Capture runs after pixelation and before the overlay, so the saved photo shows the
        // pixelated scene without the dark bands, grid or text.
        if (capture) { capture = false; takePhoto(); }
        int w = mc().getWindow().getGuiScaledWidth(), h = mc().getWindow().getGuiScaledHeight();
        PhotoFormat.Crop crop = PhotoFormat.crop(w, h, frame);
        int x = crop.x(), y = crop.y(), right = x + crop.width(), bottom = y + crop.height();
        // Four bands darken everything outside the crop: above it, below it, then left and right
        // of it.
        g.fill(0, 0, w, y, 0xE0171B1E);
        g.fill(0, bottom, w, h, 0xE0171B1E);
        g.fill(0, y, x, bottom, 0xE0171B1E);
        g.fill(right, y, w, bottom, 0xE0171B1E);
        g.renderOutline(x, y, crop.width(), crop.height(), 0xFFB4B7A7);
        // Rule-of-thirds lines: for a crop 300 wide at x, the verticals fall at x + 100 and x +
        // 200.
        for (int i = 1; i <= 2; i++) {
            int vx = x + crop.width() * i / 3;
            int hy = y + crop.height() * i / 3;
            g.fill(vx, y + 1, vx + 1, bottom - 1, 0x30FFFFFF);
            g.fill(x + 1, hy, right - 1, hy + 1, 0x30FFFFFF);
        }
        g.drawString(mc().font, frame.label + "  " + String.format(Locale.ROOT, "%.1f×", zoom), 10, 9, 0xFFE4D9BD, true);
        g.drawString(mc().font, tr(status), 10, 21, 0xFFE4D9BD, true);
        if (!(mc().screen instanceof CameraControlsScreen)) g.drawCenteredString(mc().font, tr("hint"), w / 2, h - 14, 0xFFEEE8D6);
    }

    // Pixelates the framed area by blitting it down to half the photo size and back up
    private static void pixelPreview() {
        RenderTarget target = mc().getMainRenderTarget();
        // The intermediate target is half the photo's pixel size and is rebuilt only when the
        // frame changes.
        int pw = frame.width / 2, ph = frame.height / 2;
        if (pixelTarget == null || pixelTarget.width != pw || pixelTarget.height != ph) {
            if (pixelTarget != null) pixelTarget.destroyBuffers();
            pixelTarget = new TextureTarget(pw, ph, false, Minecraft.ON_OSX);
        }
        PhotoFormat.Crop crop = PhotoFormat.crop(target.width, target.height, frame);
        // The crop here is in framebuffer pixels, not GUI units, and OpenGL counts rows from the
        // bottom, so y is flipped: height 1080 with crop y 60 and height 960 gives y = 60.
        int x = crop.x(), y = target.height - crop.y() - crop.height();
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.frameBufferId);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, pixelTarget.frameBufferId);
        // Nearest filtering both ways turns each intermediate pixel into a flat block in the
        // preview.
        GL30.glBlitFramebuffer(x, y, x + crop.width(), y + crop.height(), 0, 0, pw, ph,
            GL30.GL_COLOR_BUFFER_BIT, GL30.GL_NEAREST);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, pixelTarget.frameBufferId);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, target.frameBufferId);
        GL30.glBlitFramebuffer(0, 0, pw, ph, x, y, x + crop.width(), y + crop.height(),
            GL30.GL_COLOR_BUFFER_BIT, GL30.GL_NEAREST);
        // Rebinds the main target for drawing so the overlay that follows lands on it.
        target.bindWrite(true);
    }

    private static void takePhoto() {
        // State is copied before the worker runs, because the statics may change or be cleared by
        // the time it finishes.
        PhotoFormat.Frame requestedFrame = frame;
        UUID requestedShot = shot;
        UUID requestedTablet = tablet;
        InteractionHand requestedHand = hand;
        double requestedZoom = zoom;
        // The screenshot is read on the render thread; only the resampling and PNG encoding move
        // to the IO pool.
        NativeImage screenshot = Screenshot.takeScreenshot(mc().getMainRenderTarget());
        Util.ioPool().execute(() -> {
            // try-with-resources frees the native screenshot memory when done, also on failure.
            try (NativeImage image = screenshot) {
                PhotoFormat.Crop crop = PhotoFormat.crop(screenshot.getWidth(), screenshot.getHeight(), requestedFrame);
                BufferedImage output = new BufferedImage(requestedFrame.width, requestedFrame.height, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < requestedFrame.height; y++) {
                    for (int x = 0; x < requestedFrame.width; x++) {
                        // Each 2-by-2 block of output pixels samples one source pixel at the
                        // block's centre, matching the half-size preview. With frame width 400 and
                        // crop width 800, x = 0 and 1 both read crop.x + 2, and x = 2 and 3 read
                        // crop.x + 6. The min keeps the sample inside the crop.
                        int sx = crop.x() + Math.min(crop.width() - 1, (int) (((x / 2) * 2 + 1D) * crop.width() / requestedFrame.width));
                        int sy = crop.y() + Math.min(crop.height() - 1, (int) (((y / 2) * 2 + 1D) * crop.height() / requestedFrame.height));
                        int abgr = screenshot.getPixelRGBA(sx, sy);
                        // Swaps the lowest and third bytes of the packed value to get RGB order
                        // and drops the top byte.
                        output.setRGB(x, y, (abgr & 0xFF) << 16 | (abgr & 0xFF00) | ((abgr >>> 16) & 0xFF));
                    }
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ImageIO.write(output, "png", bytes);
                byte[] raw = bytes.toByteArray();
                // Sending happens back on the client thread; if the camera closed or the tablet
                // changed meanwhile, the shot is abandoned.
                mc().execute(() -> {
                    if (!active || !tablet.equals(requestedTablet)) { shooting = false; return; }
                    int offset = 0;
                    int index = 0;
                    // With <=, the last chunk is always shorter than CHUNK, and an exact multiple
                    // gets a trailing empty chunk: 2 × CHUNK bytes go as chunks 0, 1 and an empty
                    // chunk 2. shooting stays true until the server answers with SAVED or ERROR.
                    while (offset <= raw.length) {
                        PacketDistributor.sendToServer(new PhotoNetworking.Request(PhotoNetworking.Action.CHUNK,
                            requestedHand, requestedTablet, requestedShot, index, requestedZoom, Arrays.copyOfRange(raw, offset,
                                Math.min(raw.length, offset + PhotoFormat.CHUNK))), new CustomPacketPayload[0]);
                        offset += PhotoFormat.CHUNK;
                        index++;
                    }
                });
            } catch (Exception failure) {
                // Encoding failures are reported on the client thread.
                mc().execute(() -> { shooting = false; status = "io_error"; });
            }
        });
    }
}
