/*
 * Fits the GUI inside a 12-pixel margin at 16:10 for tablets or 16:9 otherwise, shrinking by
 * height when needed. An 800x300 non-tablet screen gives w 640, h 360; since 360 exceeds 288, h
 * becomes 288 and w 512. At w 640 the drawer is 140 wide, railX is 599 and drawerX is 455.
 */
package ai.ralbevik.measurement.core;

/** Resolution-aware coordinates for the engineering GUI. */
public record EngineeringScreenLayout(int width, int height, int railX, int drawerX,
                                      int drawerWidth, int bodyY, int bodyHeight,
                                      TabletViewport map) {
    public static EngineeringScreenLayout fit(int screenW, int screenH, boolean tablet) {
        double aspect = tablet ? 16.0 / 10.0 : 16.0 / 9.0;
        int w = Math.min(tablet ? 480 : 640, Math.max(1, screenW - 12));
        int h = (int) Math.round(w / aspect);
        if (h > screenH - 12) {
            h = Math.max(1, screenH - 12);
            w = (int) Math.floor(h * aspect);
        }
        int rail = 34;
        int drawer = Math.max(105, (int) (w * 0.22));
        return new EngineeringScreenLayout(w, h, w - rail - 7, w - rail - 11 - drawer, drawer,
            26, h - 34, new TabletViewport(8, 26, w - 16, h - 34));
    }
}
