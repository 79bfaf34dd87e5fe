/*
 * Defines the fixed photo frames and limits, plus two pure calculations: the centred crop of a
 * framebuffer that matches a frame's aspect ratio, and the field of view for a zoom factor.
 * Out-of-range input throws IllegalArgumentException.
 */
package ai.ralbevik.measurement.core;

/** Pure survey-photo geometry and limits. */
public final class PhotoFormat
{
    public enum Frame
    {
        LANDSCAPE_4_3(512, 384, "4:3"),
        PORTRAIT_3_4(384, 512, "3:4"),
        LANDSCAPE_16_9(640, 360, "16:9"),
        PORTRAIT_9_16(360, 640, "9:16"),
        LANDSCAPE_21_9(840, 360, "21:9");

        public final int width, height;
        public final String label;

        Frame(int width, int height, String label)
        {
            this.width = width;
            this.height = height;
            this.label = label;
        }

        public boolean portrait() { return height > width; }
    }

    public static final int MAX_PHOTOS = 64, MAX_BYTES = 1_048_576, CHUNK = 16_384;
    public static final double MIN_ZOOM = 0.5, MAX_ZOOM = 3.0, BASE_FOV = 70.0;

    public record Crop(int x, int y, int width, int height) {}

    private PhotoFormat()
    {
    }

    /** Largest centered aspect-preserving crop wholly inside the reported framebuffer. */
    public static Crop crop(int framebufferWidth, int framebufferHeight, Frame frame)
    {
        if (framebufferWidth < 1 || framebufferHeight < 1)
            throw new IllegalArgumentException("framebuffer");
        double target = frame.width / (double)frame.height;
        int width = framebufferWidth;
        // Fits full width first, then full height if that is too tall: a 1920 by 1080 buffer at
        // 4:3 needs 1440 rows, so it becomes 1440 by 1080 at x 240.
        int height = (int)Math.floor(width / target);
        if (height > framebufferHeight)
        {
            height = framebufferHeight;
            width = (int)Math.floor(height * target);
        }
        // Math.max keeps at least one pixel when flooring reaches zero.
        return new Crop((framebufferWidth - width) / 2, (framebufferHeight - height) / 2,
            Math.max(1, width), Math.max(1, height));
    }

    /** Field of view in degrees for the given zoom, narrowed from the base FOV. */
    public static double fov(double zoom)
    {
        if (!Double.isFinite(zoom) || zoom < MIN_ZOOM || zoom > MAX_ZOOM)
            throw new IllegalArgumentException("zoom");
        // Divides the half-angle tangent by zoom: zoom 1 returns 70 degrees, zoom 2 about 38.6.
        return Math.toDegrees(2.0 * Math.atan(Math.tan(Math.toRadians(BASE_FOV / 2.0)) / zoom));
    }
}
