/*
 * Maps between tablet map cells, world offsets and screen pixels in a landscape rectangle whose
 * width spans 96 cells. Columns run from the left edge, while row 48 is pinned to the vertical
 * middle, so rows near the top and bottom can fall off screen; visible checks that overlap and
 * cellAt inverts cellX and cellY.
 */
package ai.ralbevik.measurement.core;

public record TabletViewport(int left, int top, int width, int height) {
    public TabletViewport {
        if (width <= 0 || height <= 0 || height > width) {
            throw new IllegalArgumentException("Expected a landscape map viewport");
        }
    }

    public double pixelsPerCell() {
        return width / 96.0;
    }

    public int right() {
        return left + width;
    }

    public int bottom() {
        return top + height;
    }

    public double cellX(int cell) {
        return left + (cell % TabletMaps.GRID) * pixelsPerCell();
    }

    public double cellY(int cell) {
        return top + height / 2.0 + (cell / TabletMaps.GRID - 48) * pixelsPerCell();
    }

    public boolean contains(double x, double y) {
        return x >= left && x < right() && y >= top && y < bottom();
    }

    public boolean visible(int cell) {
        return cell >= 0 && cell < TabletMaps.CELLS && cellY(cell) < bottom()
                && cellY(cell) + pixelsPerCell() > top;
    }

    public int cellAt(double x, double y) {
        if (!contains(x, y)) {
            return -1;
        }
        int column = (int) Math.floor((x - left) / pixelsPerCell());
        int row = (int) Math.floor((y - top - height / 2.0) / pixelsPerCell()) + 48;
        return row * TabletMaps.GRID + column;
    }

    public double screenX(double world, int step) {
        // world is an offset from the view centre, so at step 4 an offset of 8 world units becomes
        // two cells' worth of pixels.
        return left + width / 2.0 + world / step * pixelsPerCell();
    }

    public double screenY(double world, int step) {
        return top + height / 2.0 + world / step * pixelsPerCell();
    }

    public double dragWorld(double pixels, int step) {
        return pixels * step / pixelsPerCell();
    }
}
