/*
 * Runs the photo flow end to end. A held tablet opens the tablet screen, whose camera button puts
 * the client in camera mode, and the shutter sends a PNG to the server, which keeps it in the
 * tablet's PhotoStore under the world folder. The album screen then lists, exports and deletes
 * photos. PhotoClient keeps its camera state in static fields, so an after-each hook resets it.
 * The last test wraps PhotoNetworking's client consumer to record replies and sends chunks by hand
 * to check what the server refuses.
 */
package ai.ralbevik.measurement.client;

import static ai.ralbevik.measurement.HostTestSupport.attachClient;
import static ai.ralbevik.measurement.HostTestSupport.click;
import static ai.ralbevik.measurement.HostTestSupport.hold;
import static ai.ralbevik.measurement.HostTestSupport.shown;
import static ai.ralbevik.measurement.HostTestSupport.tick;
import static ai.ralbevik.measurement.HostTestSupport.use;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.ralbevik.measurement.HostTestSupport;
import ai.ralbevik.measurement.core.PhotoFormat;
import ai.ralbevik.measurement.platform.EngineeringMenu;
import ai.ralbevik.measurement.platform.PhotoNetworking;
import ai.ralbevik.measurement.platform.PhotoNetworking.Action;
import ai.ralbevik.measurement.platform.PhotoNetworking.Kind;
import ai.ralbevik.measurement.platform.PhotoNetworking.Reply;
import ai.ralbevik.measurement.platform.PhotoStore;
import ai.ralbevik.measurement.platform.TabletData;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class PhotoTest {
    @TempDir
    Path world;

    /** A player with the client attached and the tablet screen open on the tablet in hand. */
    private ServerPlayer photographer() {
        ServerPlayer player = HostTestSupport.start(world).joinPlayer("Photographer");
        attachClient(player);
        hold(player, "map_tablet", 1);
        use(player);
        tick(player.getServer());
        assertInstanceOf(EngineeringScreen.class, Minecraft.getInstance().screen);
        return player;
    }

    /**
     * The album is keyed by the tablet id stored on the held item, so it follows whichever tablet
     * is in the main hand at the time.
     */
    private static PhotoStore album(ServerPlayer player) {
        return PhotoStore.of(player.serverLevel(), TabletData.read(player.getMainHandItem()));
    }

    /** A PNG of the frame's size; a noisy one spans several 16384-byte chunks. */
    private static byte[] png(PhotoFormat.Frame frame, boolean noisy) throws Exception {
        BufferedImage image = new BufferedImage(frame.width, frame.height, BufferedImage.TYPE_INT_RGB);
        // A fixed seed makes the noise, and so the PNG bytes, the same on every run.
        Random random = new Random(7);
        // Random pixels barely compress, so a noisy PNG grows past one chunk, while the plain
        // all-black image stays small.
        if (noisy) for (int y = 0; y < frame.height; y++) for (int x = 0; x < frame.width; x++) image.setRGB(x, y, random.nextInt());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static PhotoStore.Photo stored(ServerPlayer player, byte[] png) throws Exception {
        // Written straight into the store, bypassing the network, with time 0 and the position 3,
        // 64, 4 that the album later shows.
        PhotoStore.Photo photo = new PhotoStore.Photo(UUID.randomUUID(), 0L, "Photographer", "", 3, 64, 4,
                "minecraft:overworld", PhotoFormat.Frame.LANDSCAPE_16_9.ordinal());
        album(player).add(photo, png);
        return photo;
    }

    private static void rightClick() {
        // In GLFW terms button 1 is the right mouse button; action 1 presses it and 0 releases it.
        Minecraft.getInstance().mouseHandler.onPress(1L, 1, 1, 0);
        Minecraft.getInstance().mouseHandler.onPress(1L, 1, 0, 0);
    }

    /** The camera's settings start afresh for each test, as in a new game. */
    @AfterEach
    void leaveTheCamera() {
        // Clears the held keys so an Alt held in one test does not carry into the next.
        GLFW.HELD.clear();
        // Leaves camera mode before the frame and zoom go back to their start values.
        PhotoClient.finish(false);
        PhotoClient.frame = PhotoFormat.Frame.LANDSCAPE_4_3;
        PhotoClient.zoom = 1;
    }

    @Test
    void theCameraButtonEntersCameraModeAndTheFrameReachesThePlayersAround() throws InterruptedException {
        ServerPlayer player = photographer();
        ServerPlayer neighbour = player.getServer().joinPlayer("Neighbour");
        // The ▣ button enters camera mode, closing both the tablet screen and its server menu.
        click("▣");
        tick(player.getServer());
        assertTrue(PhotoClient.active);
        // The field of view at zoom 1, the baseline for the zoom check below.
        double fov = Minecraft.getInstance().lastFov();
        assertNull(Minecraft.getInstance().screen);
        assertSame(player.inventoryMenu, player.containerMenu);
        // Holding Left Alt for a tick opens the camera controls over camera mode.
        GLFW.HELD.add(GLFW.GLFW_KEY_LEFT_ALT);
        tick(player.getServer());
        assertInstanceOf(CameraControlsScreen.class, Minecraft.getInstance().screen);
        // Picking 4:3 and then rotating gives the portrait 9:16 frame, and one scroll notch up
        // raises zoom to 1.1, as the shown text confirms.
        click("4:3");
        click("Rotate");
        Minecraft.getInstance().mouseHandler.onScroll(1L, 0, 1);
        tick(player.getServer());
        assertTrue(shown().contains("9:16  1.1×"));
        assertTrue(Minecraft.getInstance().lastFov() < fov);
        int portrait = PhotoFormat.Frame.PORTRAIT_9_16.ordinal();
        // The raised pose eases in from weight 0 over 250 ms, so it shows from the next millisecond on.
        Thread.sleep(2);
        assertEquals(portrait, PhotoClient.pose(player.getUUID()).frame());
        // The neighbour gets a POSE reply carrying the photographer's id and the frame ordinal as
        // its value.
        assertTrue(neighbour.connection.pending.stream().anyMatch(payload -> payload instanceof Reply reply
                && reply.kind() == Kind.POSE && reply.photo().equals(player.getUUID()) && reply.value() == portrait));
    }

    @Test
    void theShutterSendsTheFrameAsAPngThatTheServerKeepsUnderTheWorld() throws Exception {
        ServerPlayer player = photographer();
        click("▣");
        tick(player.getServer());
        // The shutter press; three ticks let the photo be taken, sent and confirmed.
        rightClick();
        for (int i = 0; i < 3; i++) tick(player.getServer());
        assertTrue(shown().contains("Photo saved"));
        PhotoStore.Photo photo = album(player).list().get(0);
        // The author is the player's name, the position is 0, 64, 0 where this player stands, and
        // the frame is the default 4:3.
        assertEquals(List.of("Photographer", 0, 64, 0, PhotoFormat.Frame.LANDSCAPE_4_3.ordinal()),
                List.of(photo.author(), photo.x(), photo.y(), photo.z(), photo.frame()));
        Path file = world.resolve("haibaras_traverse_photos").resolve(TabletData.read(player.getMainHandItem()).toString())
                .resolve(photo.id() + ".png");
        BufferedImage image = ImageIO.read(file.toFile());
        // A 4:3 photo is kept at 512 by 384 pixels.
        assertEquals(List.of(512, 384), List.of(image.getWidth(), image.getHeight()));
    }

    @Test
    void theAlbumShowsExportsAndDeletesAPhotoThenGoesBackToTheTablet() throws Exception {
        ServerPlayer player = photographer();
        byte[] png = png(PhotoFormat.Frame.LANDSCAPE_16_9, true);
        PhotoStore.Photo photo = stored(player, png);
        click("▤");
        // Seven ticks let the album list and the noisy PNG's several chunks all reach the client.
        for (int i = 0; i < 7; i++) tick(player.getServer());
        assertTrue(shown().contains("1 / 64 photos"));
        assertTrue(shown().contains("3, 4"));
        // The client rebuilds exactly the stored bytes from the chunks.
        assertArrayEquals(png, PhotoClient.bytes(photo.id()));
        assertFalse(Minecraft.getInstance().lastFrame().textures().isEmpty());

        // The photo tile has an empty label, so clicking the widget labelled "" selects the photo.
        click("");
        click("Export");
        tick(player.getServer());
        // The export name starts with the photo's time, 0 here, formatted as a date.
        assertTrue(shown().contains("Saved as 1970-01-01_"));
        // Exports go to a folder in the client's game directory, not the world, and the file name
        // holds the first eight characters of the photo id.
        try (Stream<Path> files = Files.list(Minecraft.getInstance().gameDirectory.toPath().resolve("haibaras_traverse_photos"))) {
            assertTrue(files.anyMatch(file -> file.getFileName().toString().contains(photo.id().toString().substring(0, 8))));
        }

        click("Delete");
        // Delete asks for confirmation first; only Yes goes on to delete.
        assertInstanceOf(ConfirmScreen.class, Minecraft.getInstance().screen);
        click("Yes");
        // Two ticks let the delete reach the server and the new count come back.
        tick(player.getServer());
        tick(player.getServer());
        assertTrue(shown().contains("0 / 64 photos"));
        assertEquals(List.of(), album(player).list());

        // Escape leaves the album for the tablet screen, which reopens a portable EngineeringMenu
        // on the server.
        Minecraft.getInstance().screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        tick(player.getServer());
        assertInstanceOf(EngineeringScreen.class, Minecraft.getInstance().screen);
        assertTrue(assertInstanceOf(EngineeringMenu.class, player.containerMenu).portable());
    }

    @Test
    void theServerRefusesAnotherTabletChunksOutOfOrderAndAFullAlbum() throws Exception {
        ServerPlayer player = photographer();
        List<Reply> replies = new ArrayList<>();
        Consumer<Reply> client = PhotoNetworking.client;
        // Records every reply, then passes it on so the client still reacts to it.
        PhotoNetworking.client = reply -> { replies.add(reply); client.accept(reply); };
        try {
            ItemStack tablet = player.getMainHandItem();
            // A second tablet with its own id is in hand for the camera click, then the first goes
            // back before the tick, so the server answers no_tablet.
            TabletData.ensure(hold(player, "map_tablet", 1));
            click("▣");
            player.setItemInHand(InteractionHand.MAIN_HAND, tablet);
            tick(player.getServer());
            assertEquals("no_tablet", replies.get(replies.size() - 1).text());
            assertFalse(PhotoClient.active);

            click("▣");
            tick(player.getServer());
            rightClick();
            // A client tick with no frame: the READY arrives, but no photo is drawn and taken.
            Minecraft.getInstance().tick();
            Reply ready = replies.get(replies.size() - 1);
            assertEquals(Kind.READY, ready.kind());
            // The album belongs to the first tablet, so the chunks are addressed to it.
            UUID id = TabletData.read(tablet);
            byte[] png = png(PhotoFormat.Frame.LANDSCAPE_4_3, true);
            int sent = replies.size();
            // Chunks go as 0, then 2, then 1; the server answers two of them with ERROR and stores
            // nothing.
            for (int index : new int[] {0, 2, 1}) {
                // Chunk i covers bytes i × CHUNK up to (i + 1) × CHUNK; copyOfRange pads a chunk
                // past the end of the PNG with zeros.
                byte[] chunk = Arrays.copyOfRange(png, index * PhotoFormat.CHUNK, (index + 1) * PhotoFormat.CHUNK);
                player.connection.receive(new PhotoNetworking.Request(Action.CHUNK, InteractionHand.MAIN_HAND, id, ready.photo(), index, 1, chunk));
            }
            Minecraft.getInstance().tick();
            assertEquals(List.of(Kind.ERROR, Kind.ERROR), replies.subList(sent, replies.size()).stream().map(Reply::kind).toList());
            // The client's status takes the refusal's text.
            assertEquals("invalid", PhotoClient.status);
            assertEquals(List.of(), album(player).list());

            // Fills the album to MAX_PHOTOS with plain images written directly through the store.
            for (int i = 0; i < PhotoFormat.MAX_PHOTOS; i++) stored(player, png(PhotoFormat.Frame.LANDSCAPE_16_9, false));
            rightClick();
            tick(player.getServer());
            // The full album is refused, and no SAVED reply has been sent at any point in this
            // test.
            assertTrue(shown().contains("The album is full (64 photos)"));
            assertEquals(PhotoFormat.MAX_PHOTOS, album(player).list().size());
            assertFalse(replies.stream().anyMatch(reply -> reply.kind() == Kind.SAVED));
        } finally {
            // Restores the original consumer even when an assertion fails, since the field is
            // static and later tests use it.
            PhotoNetworking.client = client;
        }
    }
}
