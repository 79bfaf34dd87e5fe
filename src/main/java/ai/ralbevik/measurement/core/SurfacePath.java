package ai.ralbevik.measurement.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Converts movement between two positions into route segments that follow a surface.
 *
 * The movement is split at every half-block grid boundary it crosses, and each
 * piece is placed at the surface height sampled at its midpoint.
 */
public final class SurfacePath {
    public record Position(double x, double y, double z) {
    }

    public record Edge(Position from, Position to, boolean riser) {
    }

    public record Trace(List<Edge> edges, boolean truncated, int samples) {
        public Trace {
            edges = List.copyOf(edges);
        }
    }

    @FunctionalInterface
    public interface Surface {
        /** Returns the surface height at a position near the reference height, or a non-finite value if none. */
        double height(double x, double z, double requestedY);
    }

    private SurfacePath() {
    }

    /**
     * maxSamples caps both the cuts added per axis and the pieces sampled. A value below 1 yields
     * an empty trace marked truncated.
     */
    public static Trace trace(Position from, Position to, Surface surface, int maxSamples) {
        if (maxSamples < 1)
            return new Trace(List.of(), true, 0);

        double dx = to.x() - from.x();
        double dz = to.z() - from.z();
        // Purely vertical movement produces no edges and is not treated as truncated.
        if (dx == 0.0 && dz == 0.0)
            return new Trace(List.of(), false, 0);

        // Split the movement at every half-block boundary crossed on either axis.
        TreeSet<Double> cuts = new TreeSet<>();
        // Fixed endpoints 0 and 1 make the pieces cover the whole movement. The sorted set merges
        // cuts that both axes share, such as at a grid corner.
        cuts.add(0.0);
        cuts.add(1.0);
        boolean truncated = addCuts(cuts, from.x(), to.x(), maxSamples);
        truncated |= addCuts(cuts, from.z(), to.z(), maxSamples);

        ArrayList<Double> times = new ArrayList<>(cuts);
        ArrayList<Edge> result = new ArrayList<>();
        Position previous = null;
        int inspected = 0;
        for (int index = 0; index < times.size() - 1; index++) {
            if (inspected >= maxSamples) {
                truncated = true;
                break;
            }
            inspected++;
            double start = times.get(index);
            double end = times.get(index + 1);
            double midpoint = (start + end) / 2.0;
            // The 0.501 limit tolerates rounding error on a piece exactly half a block long.
            if (Math.max(Math.abs(dx * (end - start)), Math.abs(dz * (end - start))) > 0.501) {
                // The piece spans more than one half-block cell because the cuts
                // were capped, so it cannot be sampled reliably.
                previous = null;
                truncated = true;
                continue;
            }
            double x = from.x() + dx * midpoint;
            double z = from.z() + dz * midpoint;
            double referenceY = from.y() + (to.y() - from.y()) * midpoint;
            double floorY = surface.height(x, z, referenceY);
            if (!Double.isFinite(floorY)) {
                // Clearing previous means no riser is drawn across a gap left by a skipped piece.
                previous = null;
                continue;
            }
            Position left = new Position(from.x() + dx * start, floorY, from.z() + dz * start);
            Position right = new Position(from.x() + dx * end, floorY, from.z() + dz * end);
            // A riser joins consecutive pieces only when their heights differ by more than 1e-3.
            if (previous != null && Math.abs(previous.y() - left.y()) > 1e-3)
                result.add(new Edge(previous, left, true));
            result.add(new Edge(left, right, false));
            previous = right;
        }
        return new Trace(result, truncated, inspected);
    }

    private static boolean addCuts(Set<Double> cuts, double start, double end, int maxSamples) {
        if (start == end)
            return false;
        // Grid boundaries lie at multiples of half a block.
        double low = Math.min(start, end);
        double high = Math.max(start, end);
        // Endpoints lying on a boundary are not cuts. For example, low 1.3 gives first 3 (1.5),
        // and high 2.0 gives last 3 (1.5).
        double first = Math.floor(low * 2.0) + 1.0;
        double last = Math.ceil(high * 2.0) - 1.0;
        int added = 0;
        // Iteration starts from the start side, so when the cap is hit, the cuts kept are the ones
        // nearest the start.
        if (start < end) {
            for (double cut = first; cut <= last; cut++) {
                if (added++ >= maxSamples)
                    return true;
                // This is the fraction of the movement at which boundary cut/2 is reached, always
                // within 0 to 1.
                cuts.add((cut / 2.0 - start) / (end - start));
            }
        } else {
            for (double cut = last; cut >= first; cut--) {
                if (added++ >= maxSamples)
                    return true;
                cuts.add((cut / 2.0 - start) / (end - start));
            }
        }
        return false;
    }
}
