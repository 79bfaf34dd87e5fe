/*
 * Checks assembled photo bytes against the size limit and a fixed header, and accepts only images
 * whose stated size matches one of the known frames before handing them to NativeImage.
 */
package ai.ralbevik.measurement.client;

import ai.ralbevik.measurement.core.PhotoFormat;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/** Validates assembled photo bytes before decoding them. */
public final class PhotoImages {
    public static NativeImage decode(byte[] png) throws IOException {
        // 24 bytes is the smallest input that holds every field read below: an 8-byte constant,
        // two ints, then width and height.
        if (png.length < 24 || png.length > PhotoFormat.MAX_BYTES) throw new IOException("Photo byte limit");
        ByteBuffer header = ByteBuffer.wrap(png);
        if (header.getLong() != -8552249625308161526L || header.getInt() != 13 || header.getInt() != 0x49484452) throw new IOException("PNG header");
        int w = header.getInt(), h = header.getInt();
        boolean known = false;
        for (PhotoFormat.Frame frame : PhotoFormat.Frame.values()) known |= frame.width == w && frame.height == h;
        if (!known) throw new IOException("Photo dimensions");
        return NativeImage.read(new ByteArrayInputStream(png));
    }

    private PhotoImages() {}
}
