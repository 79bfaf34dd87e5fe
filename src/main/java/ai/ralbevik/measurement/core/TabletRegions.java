/*
 * Turns named map regions into a drawable overlay for one page of the tablet map. Region checks
 * each polygon when it is built. overlay walks every region and uses contains to pick a label
 * cell. It then uses clip to cut each polygon edge to the page, splits the edge at grid lines and
 * keeps only pieces in cells flagged KNOWN in the visible array. The returned Overlay holds
 * immutable lists of segments and labels in world coordinates.
 */
package ai.ralbevik.measurement.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class TabletRegions {
    public static final int MAX_REGIONS = 64;
    public static final int MAX_POINTS = 256;

    /**
     * Rejects a region unless its name is 1 to 64 characters and already equal to what
     * MarkerNames.normalize returns, and its boundary has 3 to MAX_POINTS points; the boundary is
     * kept as an immutable copy.
     */
    public record Region(UUID id, String name, List<SurveyData.Point> boundary) {
        public Region {
            Objects.requireNonNull(id);
            Objects.requireNonNull(name);
            boundary = List.copyOf(boundary);
            if (name.isEmpty() || name.length() > 64
                    || !MarkerNames.normalize(name).equals(name)
                    || boundary.size() < 3 || boundary.size() > MAX_POINTS) {
                throw new IllegalArgumentException("Invalid map region");
            }
            for (var point : boundary) {
                // Widening to long before Math.abs matters because Math.abs(Integer.MIN_VALUE)
                // stays negative as an int and would slip past the ±30,000,000 limit.
                if (Math.abs((long) point.x()) > 30_000_000L || Math.abs((long) point.z()) > 30_000_000L) {
                    throw new IllegalArgumentException("Region outside world");
                }
            }
        }
    }

    public record Segment(double x1, double z1, double x2, double z2, int color) {
    }

    public record Label(String name, double x, double z, int color) {
    }

    public record Overlay(List<Segment> edges, List<Label> labels) {
        public Overlay {
            edges = List.copyOf(edges);
            labels = List.copyOf(labels);
        }
    }

    private static final int[] INKS = {0x59392D, 0x305356, 0x624057, 0x54532C, 0x3C4869, 0x79512F};

    private TabletRegions() {
    }

    /**
     * Even-odd ray test: each edge that straddles the line at z and crosses it to the right of x
     * flips the result, and the straddle check keeps the division away from zero. For the square
     * (0,0),(10,0),(10,10),(0,10) and the point (5,5), only the edge at x = 10 qualifies, so the
     * result is true.
     */
    public static boolean contains(Region region, double x, double z) {
        boolean inside = false;
        var points = region.boundary();
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            var a = points.get(j);
            var b = points.get(i);
            if ((a.z() > z) != (b.z() > z)
                    && x < (b.x() - a.x()) * (z - a.z()) / (b.z() - a.z()) + a.x()) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Liang-Barsky clipping: enter and leave are fractions along the segment, and the result is
     * the clipped endpoints, or null when nothing lies inside the rectangle. For example, (-10,5)
     * to (10,5) against 0..10 by 0..10 gives enter 0.5 and leave 1, so the result is (0,5,10,5).
     */
    public static double[] clip(double x1, double z1, double x2, double z2,
                                double left, double top, double right, double bottom) {
        double dx = x2 - x1, dz = z2 - z1, enter = 0, leave = 1;
        double[] p = {-dx, dx, -dz, dz};
        double[] q = {x1 - left, right - x1, z1 - top, bottom - z1};
        for (int i = 0; i < 4; i++) {
            if (Math.abs(p[i]) < 1.0e-12) {
                if (q[i] < 0) {
                    return null;
                }
                continue;
            }
            double t = q[i] / p[i];
            if (p[i] < 0) {
                enter = Math.max(enter, t);
            } else {
                leave = Math.min(leave, t);
            }
            if (enter > leave) {
                return null;
            }
        }
        return new double[]{x1 + enter * dx, z1 + enter * dz, x1 + leave * dx, z1 + leave * dz};
    }

    public static Overlay overlay(List<Region> regions, int originX, int originZ, int step, byte[] visible) {
        return overlay(regions, originX, originZ, step, visible, 1.0);
    }

    public static Overlay overlay(List<Region> regions, int originX, int originZ, int step, byte[] visible, double visibleMaxY) {
        // Written as a negation so that NaN is rejected along with values outside (0, 1].
        if (!(visibleMaxY > 0 && visibleMaxY <= 1)) {
            throw new IllegalArgumentException("Invalid crop");
        }
        if (regions.size() > MAX_REGIONS || visible.length != TabletMaps.CELLS
                || !TabletMaps.validView(originX, originZ, step)) {
            throw new IllegalArgumentException("Invalid region page");
        }
        var edges = new ArrayList<Segment>();
        var labels = new ArrayList<Label>();
        // The page is centred on the origin, with its top-left corner 48 cells of step world units
        // before it on each axis.
        int left = originX - 48 * step;
        int top = originZ - 48 * step;
        for (var region : regions) {
            int ink = INKS[Math.floorMod(region.id().hashCode(), INKS.length)];
            var polygon = region.boundary();
            // The label target is the plain average of the vertices, which can fall outside a
            // concave polygon; the search below still accepts only cell centres inside the region.
            double centroidX = polygon.stream().mapToInt(SurveyData.Point::x).average().orElse(0);
            double centroidZ = polygon.stream().mapToInt(SurveyData.Point::z).average().orElse(0);
            double bestDistance = Double.POSITIVE_INFINITY;
            double labelX = 0;
            double labelZ = 0;
            for (int cell = 0; cell < TabletMaps.CELLS; cell++) {
                if ((visible[cell] & TabletMaps.KNOWN) == 0) {
                    continue;
                }
                double x = left + (cell % TabletMaps.GRID + 0.5) * step;
                double z = top + (cell / TabletMaps.GRID + 0.5) * step;
                // Skips cells whose centre lies more than visibleMaxY of the half page height,
                // less one cell, from originZ; with step 4 and crop 0.5 the limit is 96 - 4 = 92
                // world units.
                if (Math.abs(z - originZ) > 48 * step * visibleMaxY - step) {
                    continue;
                }
                double distance = (x - centroidX) * (x - centroidX) + (z - centroidZ) * (z - centroidZ);
                if (distance < bestDistance && contains(region, x, z)) {
                    bestDistance = distance;
                    labelX = x;
                    labelZ = z;
                }
            }
            if (Double.isFinite(bestDistance)) {
                labels.add(new Label(region.name(), labelX, labelZ, ink));
            }
            for (int index = 0; index < polygon.size(); index++) {
                var start = polygon.get(index);
                var end = polygon.get((index + 1) % polygon.size());
                double[] clipped = clip(start.x(), start.z(), end.x(), end.z(),
                        left, top, left + TabletMaps.GRID * step, top + TabletMaps.GRID * step);
                if (clipped == null) {
                    continue;
                }
                var cuts = new ArrayList<Double>();
                cuts.add(0.0);
                cuts.add(1.0);
                double dx = clipped[2] - clipped[0];
                double dz = clipped[3] - clipped[1];
                // Adds the fractions where the clipped segment meets each interior vertical and
                // horizontal grid line, so that every piece lies in a single cell.
                for (int line = 1; line < TabletMaps.GRID; line++) {
                    if (Math.abs(dx) > 1.0e-12) {
                        addCut(cuts, (left + line * step - clipped[0]) / dx);
                    }
                    if (Math.abs(dz) > 1.0e-12) {
                        addCut(cuts, (top + line * step - clipped[1]) / dz);
                    }
                }
                cuts.sort(Double::compare);
                int edgeStart = edges.size();
                for (int part = 1; part < cuts.size(); part++) {
                    double from = cuts.get(part - 1);
                    double to = cuts.get(part);
                    double middle = (from + to) / 2;
                    // Equal cuts, such as a line passing through a grid corner, leave zero-length
                    // pieces that are dropped here.
                    if (to - from < 1.0e-10) {
                        continue;
                    }
                    int cellX = (int) Math.floor((clipped[0] + dx * middle - left) / step);
                    int cellZ = (int) Math.floor((clipped[1] + dz * middle - top) / step);
                    if (cellX < 0 || cellX >= TabletMaps.GRID || cellZ < 0 || cellZ >= TabletMaps.GRID
                            || (visible[cellZ * TabletMaps.GRID + cellX] & TabletMaps.KNOWN) == 0) {
                        continue;
                    }
                    var added = new Segment(clipped[0] + dx * from, clipped[1] + dz * from,
                            clipped[0] + dx * to, clipped[1] + dz * to, ink);
                    // Only pieces of the current edge, those added after edgeStart, are joined, so
                    // separate edges or regions never merge.
                    var previous = edges.size() > edgeStart ? edges.get(edges.size() - 1) : null;
                    if (previous != null && Math.abs(previous.x2() - added.x1()) < 1.0e-8
                            && Math.abs(previous.z2() - added.z1()) < 1.0e-8) {
                        edges.set(edges.size() - 1, new Segment(previous.x1(), previous.z1(),
                                added.x2(), added.z2(), ink));
                    } else {
                        edges.add(added);
                    }
                }
            }
        }
        return new Overlay(edges, labels);
    }

    /**
     * Fractions outside the open range (0, 1) are grid lines the clipped segment does not reach,
     * and 0 and 1 are already in the list.
     */
    private static void addCut(List<Double> cuts, double value) {
        if (value > 0 && value < 1) {
            cuts.add(value);
        }
    }
}
