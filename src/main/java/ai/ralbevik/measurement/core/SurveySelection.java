package ai.ralbevik.measurement.core;

import java.util.ArrayList;
import java.util.List;

/** The stakes a pen has picked, in order, and whether they close into an outline. */
public final class SurveySelection {
    public static final int MAX_STAKES = Geometry.MAX_POINTS;

    public record Stake(String dimension, int x, int y, int z) {
    }

    public enum ClickResult {
        ADDED,
        UNDONE,
        CLOSED,
        ALREADY_CLOSED,
        DUPLICATE,
        WRONG_DIMENSION,
        LIMIT_REACHED,
        INVALID_BOUNDARY
    }

    public enum AddResult {
        ADDED,
        ALREADY_CLOSED,
        DUPLICATE,
        WRONG_DIMENSION,
        LIMIT_REACHED,
        INVALID_BOUNDARY
    }

    private final List<Stake> stakes = new ArrayList<>();
    private boolean closed;

    /** Appends a stake under the same checks a click applies, without closing or undoing. */
    public AddResult add(Stake stake) {
        if (closed) return AddResult.ALREADY_CLOSED;
        if (stakes.contains(stake)) return AddResult.DUPLICATE;
        if (!stakes.isEmpty() && !stakes.get(0).dimension().equals(stake.dimension()))
            return AddResult.WRONG_DIMENSION;
        if (stakes.size() >= MAX_STAKES) return AddResult.LIMIT_REACHED;
        if (Geometry.breaksPath(points(), new SurveyData.Point(stake.x(), stake.z())))
            return AddResult.INVALID_BOUNDARY;
        stakes.add(stake);
        return AddResult.ADDED;
    }

    /**
     * The first stake again closes an outline of three or more; the last stake again takes it
     * back; any other stake is added.
     */
    public ClickResult click(Stake stake) {
        if (closed) return ClickResult.ALREADY_CLOSED;
        if (stakes.size() >= 3 && stakes.get(0).equals(stake)) {
            try {
                Geometry.validate(points());
            } catch (IllegalArgumentException invalid) {
                return ClickResult.INVALID_BOUNDARY;
            }
            closed = true;
            return ClickResult.CLOSED;
        }
        if (!stakes.isEmpty() && stakes.get(stakes.size() - 1).equals(stake)) {
            stakes.remove(stakes.size() - 1);
            return ClickResult.UNDONE;
        }
        return switch (add(stake)) {
            case ADDED -> ClickResult.ADDED;
            case ALREADY_CLOSED -> ClickResult.ALREADY_CLOSED;
            case DUPLICATE -> ClickResult.DUPLICATE;
            case WRONG_DIMENSION -> ClickResult.WRONG_DIMENSION;
            case LIMIT_REACHED -> ClickResult.LIMIT_REACHED;
            case INVALID_BOUNDARY -> ClickResult.INVALID_BOUNDARY;
        };
    }

    /** The stakes in order; a closed outline does not repeat its first stake. */
    public List<Stake> selectedStakes() {
        return List.copyOf(stakes);
    }

    public boolean isClosed() {
        return closed;
    }

    private List<SurveyData.Point> points() {
        return stakes.stream().map(stake -> new SurveyData.Point(stake.x(), stake.z())).toList();
    }
}
