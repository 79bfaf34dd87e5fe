/*
 * Fits the tablet screen into the available space by clamping width to 300–430 and height to
 * 198–266, so the inset viewport always stays landscape as TabletViewport requires.
 */
package ai.ralbevik.measurement.core;

public record TabletScreenLayout(int width, int height, TabletViewport view,
                                 int toolbarX, int toolbarY) {
    public static TabletScreenLayout fit(int availableWidth, int availableHeight) {
        int width = Math.min(430, Math.max(300, availableWidth - 8));
        int height = Math.min(266, Math.max(198, availableHeight - 12));
        return new TabletScreenLayout(width, height, new TabletViewport(12, 31, width - 24, height - 66),
                (width - 286) / 2, height - 28);
    }
}
