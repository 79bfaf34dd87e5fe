package ai.ralbevik.measurement.core;

import java.util.HashSet;
import java.util.List;

/** Plane checks on survey outlines, read as closed rings of X/Z points. */
public final class Geometry {
    public static final int MAX_POINTS = 256;

    private Geometry() {
    }

    /** Refuses anything but a simple polygon: 3 to 256 distinct points, no crossing edges, some area. */
    public static void validate(List<SurveyData.Point> points) {
        if (points == null || points.size() < 3 || points.size() > MAX_POINTS)
            throw new IllegalArgumentException("Outline needs 3 to " + MAX_POINTS + " points");
        if (new HashSet<>(points).size() != points.size())
            throw new IllegalArgumentException("Outline repeats a point");
        int n = points.size();
        for (int k = 0; k < n; k++)
            if (foldsBack(points.get((k + n - 1) % n), points.get(k), points.get((k + 1) % n)))
                throw new IllegalArgumentException("Outline edges fold back");
        for (int i = 0; i < n; i++)
            for (int j = i + 2; j < n; j++)
                if (!(i == 0 && j == n - 1) && touches(edge(points, i), edge(points, j)))
                    throw new IllegalArgumentException("Outline edges cross");
        if (twiceArea(points) == 0)
            throw new IllegalArgumentException("Outline has no area");
    }

    /**
     * Whether a new edge from the path's last point to next would fold back onto the last edge or
     * touch an earlier one, or next repeats a point of the path.
     */
    static boolean breaksPath(List<SurveyData.Point> path, SurveyData.Point next) {
        if (path.contains(next)) return true;
        int n = path.size();
        if (n < 2) return false;
        SurveyData.Point at = path.get(n - 1);
        if (foldsBack(path.get(n - 2), at, next)) return true;
        long[] added = {at.x(), at.z(), next.x(), next.z()};
        for (int i = 0; i + 2 < n; i++)
            if (touches(edge(path, i), added)) return true;
        return false;
    }

    /** Two edges meeting at a corner run back along each other: before and after lie on the same ray from it. */
    private static boolean foldsBack(SurveyData.Point before, SurveyData.Point at, SurveyData.Point after) {
        long x1 = before.x() - (long) at.x(), z1 = before.z() - (long) at.z();
        long x2 = after.x() - (long) at.x(), z2 = after.z() - (long) at.z();
        return x1 * z2 - z1 * x2 == 0 && x1 * x2 + z1 * z2 > 0;
    }

    /** The same ring of points, from any start point and in either direction. */
    public static boolean sameBoundary(List<SurveyData.Point> a, List<SurveyData.Point> b) {
        int n = a.size();
        if (n != b.size()) return false;
        if (n == 0) return true;
        int start = b.indexOf(a.get(0));
        if (start < 0) return false;
        boolean forward = true, backward = true;
        for (int i = 0; i < n; i++) {
            forward &= a.get(i).equals(b.get((start + i) % n));
            backward &= a.get(i).equals(b.get(((start - i) % n + n) % n));
        }
        return forward || backward;
    }

    /**
     * True when the interiors share area: edges cross properly, the rings are the same, or a vertex or
     * edge middle of one lies strictly inside the other.
     */
    public static boolean overlaps(List<SurveyData.Point> a, List<SurveyData.Point> b) {
        for (int i = 0; i < a.size(); i++)
            for (int j = 0; j < b.size(); j++)
                if (crossesProperly(edge(a, i), edge(b, j))) return true;
        return sameBoundary(a, b) || inside(a, b) || inside(b, a);
    }

    private static long[] edge(List<SurveyData.Point> points, int i) {
        SurveyData.Point p = points.get(i), q = points.get((i + 1) % points.size());
        return new long[] {p.x(), p.z(), q.x(), q.z()};
    }

    private static long cross(long ax, long az, long bx, long bz, long cx, long cz) {
        return Long.signum((bx - ax) * (cz - az) - (bz - az) * (cx - ax));
    }

    private static boolean onSegment(long[] s, long x, long z) {
        return cross(s[0], s[1], s[2], s[3], x, z) == 0
                && Math.min(s[0], s[2]) <= x && x <= Math.max(s[0], s[2])
                && Math.min(s[1], s[3]) <= z && z <= Math.max(s[1], s[3]);
    }

    private static boolean crossesProperly(long[] s, long[] t) {
        long d1 = cross(s[0], s[1], s[2], s[3], t[0], t[1]), d2 = cross(s[0], s[1], s[2], s[3], t[2], t[3]);
        long d3 = cross(t[0], t[1], t[2], t[3], s[0], s[1]), d4 = cross(t[0], t[1], t[2], t[3], s[2], s[3]);
        return d1 * d2 < 0 && d3 * d4 < 0;
    }

    /** Any shared point between two segments, ends included. */
    private static boolean touches(long[] s, long[] t) {
        return crossesProperly(s, t) || onSegment(s, t[0], t[1]) || onSegment(s, t[2], t[3])
                || onSegment(t, s[0], s[1]) || onSegment(t, s[2], s[3]);
    }

    private static long twiceArea(List<SurveyData.Point> points) {
        long sum = 0;
        for (int i = 0; i < points.size(); i++) {
            SurveyData.Point p = points.get(i), q = points.get((i + 1) % points.size());
            sum += (long) p.x() * q.z() - (long) q.x() * p.z();
        }
        return sum;
    }

    /** A vertex of a, or the middle of one of its edges, lies strictly inside ring. */
    private static boolean inside(List<SurveyData.Point> a, List<SurveyData.Point> ring) {
        for (int i = 0; i < a.size(); i++) {
            long[] e = edge(a, i);
            if (strictlyInside(ring, e[0], e[1]) || strictlyInside(ring, (e[0] + e[2]) / 2.0, (e[1] + e[3]) / 2.0)) return true;
        }
        return false;
    }

    /** Even-odd ray casting; points on an edge are not inside. */
    private static boolean strictlyInside(List<SurveyData.Point> ring, double x, double z) {
        boolean inside = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            SurveyData.Point a = ring.get(j), b = ring.get(i);
            long[] e = edge(ring, j);
            double side = (e[2] - e[0]) * (z - e[1]) - (e[3] - e[1]) * (x - e[0]);
            if (side == 0 && Math.min(e[0], e[2]) <= x && x <= Math.max(e[0], e[2])
                    && Math.min(e[1], e[3]) <= z && z <= Math.max(e[1], e[3])) return false;
            if ((a.z() > z) != (b.z() > z) && x < (b.x() - a.x()) * (z - a.z()) / (b.z() - a.z()) + a.x())
                inside = !inside;
        }
        return inside;
    }
}
