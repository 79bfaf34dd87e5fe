/*
 * Serves tablet photo requests on the server. handle routes each request: EXIT and REOPEN end the
 * player's camera session, POSE relays a frame choice, and every other action goes through tablet
 * once the tablet is found in the named hand. A photo takes two steps. SHOT builds its metadata
 * and an upload keyed by player; CHUNK requests then append bytes until a short chunk ends the
 * upload, and the PNG is checked and stored. The two static maps hold at most one session and one
 * upload per player UUID.
 */
package ai.ralbevik.measurement.platform;

import ai.ralbevik.measurement.core.PhotoFormat;
import ai.ralbevik.measurement.core.TabletRegions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.network.PacketDistributor;

/** The server half of the photo protocol: camera sessions, uploads and the tablet albums. */
public final class PhotoServer {
    /**
     * Placeholder id sent in replies that concern no tablet or photo.
     */
    private static final UUID NONE = new UUID(0, 0);
    /**
     * Compared with the first eight bytes of an upload in framed.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    private record Session(UUID tablet, InteractionHand hand) {}
    private static final class Upload {
        final UUID tablet;
        final PhotoStore.Photo photo;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        /**
         * The index the next CHUNK request must carry; it starts at 0, matching the READY reply.
         */
        int next;
        Upload(UUID tablet, PhotoStore.Photo photo) { this.tablet = tablet; this.photo = photo; }
    }

    private static final Map<UUID, Session> sessions = new HashMap<>();
    private static final Map<UUID, Upload> uploads = new HashMap<>();

    private PhotoServer() {}

    public static void handle(ServerPlayer player, PhotoNetworking.Request request) {
        UUID tablet = request.tablet();
        switch (request.action()) {
            case EXIT -> end(player);
            // Ending first drops any upload in progress; the tablet menu then reopens only if that
            // same tablet is still in the named hand.
            case REOPEN -> { end(player); if (holds(player, request)) EngineeringMenu.openTablet(player, request.hand()); }
            case POSE -> {
                if (sessions.containsKey(player.getUUID()) && request.value() < PhotoFormat.Frame.values().length) pose(player, request.value());
            }
            default -> {
                if (!holds(player, request)) { error(player, tablet, "no_tablet"); return; }
                // If the store throws an IOException, the player's upload is dropped so a later
                // SHOT starts clean, and io_error is reported.
                try { tablet(player, request); }
                catch (IOException failure) { uploads.remove(player.getUUID()); error(player, tablet, "io_error"); }
            }
        }
    }

    private static void tablet(ServerPlayer player, PhotoNetworking.Request request) throws IOException {
        UUID tablet = request.tablet();
        PhotoStore store = PhotoStore.of(player.serverLevel(), tablet);
        switch (request.action()) {
            case ENTER -> {
                // Replaces any earlier session of this player and closes whatever menu they have
                // open; the ENTERED reply echoes the request's value.
                sessions.put(player.getUUID(), new Session(tablet, request.hand()));
                player.closeContainer();
                reply(player, PhotoNetworking.Kind.ENTERED, tablet, NONE, request.value(), "", new byte[0]);
            }
            case SHOT -> {
                if (request.value() >= PhotoFormat.Frame.values().length) { error(player, tablet, "invalid"); return; }
                // Checked here so a full album is refused before any bytes are sent, and checked
                // again when the last chunk arrives.
                if (store.list().size() >= PhotoFormat.MAX_PHOTOS) { error(player, tablet, "full"); return; }
                BlockPos pos = player.blockPosition();
                String dimension = player.level().dimension().location().toString();
                // The photo gets a new random id, the server time, the player's name, the region
                // they stand in and their block position; the image itself arrives later by CHUNK.
                PhotoStore.Photo photo = new PhotoStore.Photo(UUID.randomUUID(), System.currentTimeMillis(),
                        player.getGameProfile().getName(), region(player, dimension, pos), pos.getX(), pos.getY(), pos.getZ(),
                        dimension, request.value());
                // A new SHOT replaces any unfinished upload of the same player.
                uploads.put(player.getUUID(), new Upload(tablet, photo));
                reply(player, PhotoNetworking.Kind.READY, tablet, photo.id(), 0, "", new byte[0]);
            }
            case CHUNK -> {
                Upload upload = uploads.get(player.getUUID());
                if (upload == null || !upload.tablet.equals(tablet) || !upload.photo.id().equals(request.photo())) { error(player, tablet, "invalid"); return; }
                // Chunks must come in order and stay within the size cap; anything else drops the upload.
                if (request.value() != upload.next || upload.bytes.size() + request.bytes().length > PhotoFormat.MAX_BYTES) {
                    uploads.remove(player.getUUID()); error(player, tablet, "invalid"); return;
                }
                upload.bytes.writeBytes(request.bytes());
                upload.next++;
                // A full-size chunk means more follow, and a shorter one, even an empty one, ends
                // the upload; with a chunk size of 1000, a 2000-byte image needs indices 0 and 1
                // plus an empty index 2.
                if (request.bytes().length == PhotoFormat.CHUNK) return;
                uploads.remove(player.getUUID());
                byte[] png = upload.bytes.toByteArray();
                PhotoFormat.Frame frame = PhotoFormat.Frame.values()[upload.photo.frame()];
                if (!framed(png, frame)) { error(player, tablet, "invalid"); return; }
                // The album may have grown since the SHOT check, so its size is checked again
                // before storing.
                if (store.list().size() >= PhotoFormat.MAX_PHOTOS) { error(player, tablet, "full"); return; }
                store.add(upload.photo, png);
                reply(player, PhotoNetworking.Kind.SAVED, tablet, upload.photo.id(), 0, "", new byte[0]);
            }
            case LIST -> {
                List<PhotoStore.Photo> album = store.list();
                // The value carries the photo count and the text carries the album as JSON.
                reply(player, PhotoNetworking.Kind.ALBUM, tablet, NONE, album.size(), PhotoStore.json(album), new byte[0]);
            }
            case GET -> {
                byte[] png = store.read(request.photo());
                if (png == null) { error(player, tablet, "missing"); return; }
                // The last slice is shorter than a chunk, empty when the size is a multiple of it.
                for (int offset = 0, index = 0; offset <= png.length; offset += PhotoFormat.CHUNK, index++)
                    reply(player, PhotoNetworking.Kind.IMAGE, tablet, request.photo(), index, "",
                            Arrays.copyOfRange(png, offset, Math.min(png.length, offset + PhotoFormat.CHUNK)));
            }
            case DELETE -> {
                if (!store.delete(request.photo())) { error(player, tablet, "missing"); return; }
                reply(player, PhotoNetworking.Kind.DELETED, tablet, request.photo(), 0, "", new byte[0]);
            }
            default -> {}
        }
    }

    /** The client's own check: the request's tablet is the one in that hand. */
    private static boolean holds(ServerPlayer player, PhotoNetworking.Request request) {
        // A stack that TabletData cannot read counts as not holding the tablet.
        try { return TabletData.read(player.getItemInHand(request.hand())).equals(request.tablet()); }
        catch (IllegalArgumentException invalid) { return false; }
    }

    private static void end(ServerPlayer player) {
        uploads.remove(player.getUUID());
        // Only a player who had a session gets the -1 pose, which tells trackers and the player
        // that the pose has ended.
        if (sessions.remove(player.getUUID()) != null) pose(player, -1);
    }

    private static void pose(ServerPlayer player, int frame) {
        // The player's UUID goes in the photo slot so receivers know whose pose changed.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new PhotoNetworking.Reply(PhotoNetworking.Kind.POSE, NONE, player.getUUID(), frame, "", new byte[0]));
    }

    /** The name of the saved region the photo was taken in, or "". */
    private static String region(ServerPlayer player, String dimension, BlockPos pos) {
        // The first region in this dimension that contains the block's centre wins; regions whose
        // boundary TabletRegions rejects are skipped.
        for (SurveyWorldData.Entry entry : SurveyWorldData.get(player.serverLevel()).entries()) {
            if (!entry.area().dimension().equals(dimension)) continue;
            try {
                if (TabletRegions.contains(new TabletRegions.Region(entry.area().id(), entry.area().name(), entry.area().boundary()),
                        pos.getX() + 0.5, pos.getZ() + 0.5)) return entry.area().name();
            } catch (IllegalArgumentException invalid) { }
        }
        return "";
    }

    /** A PNG whose IHDR gives the frame's size. */
    private static boolean framed(byte[] png, PhotoFormat.Frame frame) {
        // 24 bytes cover the signature, the IHDR chunk's length and type, and its width and height
        // fields; the type sits at offset 12.
        if (png.length < 24 || !Arrays.equals(Arrays.copyOf(png, 8), PNG)
                || !new String(png, 12, 4, StandardCharsets.US_ASCII).equals("IHDR")) return false;
        // ByteBuffer reads big-endian, the order in which PNG stores width and height.
        ByteBuffer header = ByteBuffer.wrap(png, 16, 8);
        return header.getInt() == frame.width && header.getInt() == frame.height;
    }

    private static void error(ServerPlayer player, UUID tablet, String key) {
        reply(player, PhotoNetworking.Kind.ERROR, tablet, NONE, 0, key, new byte[0]);
    }

    private static void reply(ServerPlayer player, PhotoNetworking.Kind kind, UUID tablet, UUID photo, int value, String text, byte[] bytes) {
        // Replies go only to the requesting player; pose is the one message sent to trackers as
        // well.
        PacketDistributor.sendToPlayer(player, new PhotoNetworking.Reply(kind, tablet, photo, value, text, bytes));
    }
}
