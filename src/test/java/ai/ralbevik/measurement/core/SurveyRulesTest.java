/*
 * Checks the pure survey rules with no running game. It covers polygon validation, boundary
 * equality and overlap in Geometry, the click results of SurveySelection, and the owner and
 * revision checks of RegionUpdates. Each test builds rings of x/z points with small helpers and
 * asserts on returned results or thrown exceptions.
 */
package ai.ralbevik.measurement.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class SurveyRulesTest {
    /**
     * Reads the arguments as flat x, z pairs, so ring(0, 0, 10, 0) gives the points (0,0) and
     * (10,0); an odd count reads past the end and throws ArrayIndexOutOfBoundsException.
     */
    private static List<SurveyData.Point> ring(int... xz) {
        List<SurveyData.Point> points = new ArrayList<>();
        for (int i = 0; i < xz.length; i += 2) points.add(new SurveyData.Point(xz[i], xz[i + 1]));
        return points;
    }

    /**
     * Every stake made here is in the overworld at height 64, so only x and z vary unless a test
     * builds a Stake by hand.
     */
    private static SurveySelection.Stake stake(int x, int z) {
        return new SurveySelection.Stake("minecraft:overworld", x, 64, z);
    }

    @Test
    void validateAcceptsOnlySimplePolygons() {
        Geometry.validate(ring(0, 0, 10, 0, 10, 10, 0, 10));
        // The corners come in the order (0,0), (10,10), (10,0), (0,10), so the first and third
        // edges cross like a bow-tie.
        assertThrows(IllegalArgumentException.class, () -> Geometry.validate(ring(0, 0, 10, 10, 10, 0, 0, 10)));
        // The fourth vertex repeats the first point (0,0).
        assertThrows(IllegalArgumentException.class, () -> Geometry.validate(ring(0, 0, 10, 0, 10, 10, 0, 0)));
        assertThrows(IllegalArgumentException.class, () -> Geometry.validate(ring(0, 0, 10, 0)));
        // All three points lie on z = 0, so the ring has no area.
        assertThrows(IllegalArgumentException.class, () -> Geometry.validate(ring(0, 0, 5, 0, 10, 0)));
    }

    @Test
    void sameBoundaryAndOverlap() {
        List<SurveyData.Point> square = ring(0, 0, 10, 0, 10, 10, 0, 10);
        // The same four corners, listed from another start and in the other direction, still count
        // as one boundary; moving a single corner by one block does not.
        assertTrue(Geometry.sameBoundary(square, ring(10, 10, 10, 0, 0, 0, 0, 10)));
        assertFalse(Geometry.sameBoundary(square, ring(0, 0, 10, 0, 10, 11, 0, 10)));
        assertTrue(Geometry.overlaps(square, ring(5, 5, 15, 5, 15, 15, 5, 15)));
        // A triangle lying wholly inside the square counts as an overlap, so containment counts
        // and not only crossing edges.
        assertTrue(Geometry.overlaps(square, ring(2, 2, 4, 2, 4, 4)));
        // The squares share only the edge x = 10, and touching edges are not an overlap.
        assertFalse(Geometry.overlaps(square, ring(10, 0, 20, 0, 20, 10, 10, 10)));
    }

    @Test
    void clicksFollowTheSelectionRules() {
        SurveySelection selection = new SurveySelection();
        assertEquals(SurveySelection.ClickResult.ADDED, selection.click(stake(0, 0)));
        assertEquals(SurveySelection.ClickResult.ADDED, selection.click(stake(10, 0)));
        assertEquals(SurveySelection.ClickResult.ADDED, selection.click(stake(10, 10)));
        // Clicking a stake already in the ring gives DUPLICATE, unless it is the last one, which
        // is undone instead.
        assertEquals(SurveySelection.ClickResult.DUPLICATE, selection.click(stake(10, 0)));
        assertEquals(SurveySelection.ClickResult.WRONG_DIMENSION,
                selection.click(new SurveySelection.Stake("minecraft:the_nether", 0, 64, 10)));
        // The edge from (10,10) to (5,-5) meets z = 0 at x ≈ 6.67, crossing the first edge from
        // (0,0) to (10,0).
        assertEquals(SurveySelection.ClickResult.INVALID_BOUNDARY, selection.click(stake(5, -5)));
        // This stake has the first stake's x and z but height 70 instead of 64, so it is refused
        // rather than closing the ring.
        assertEquals(SurveySelection.ClickResult.INVALID_BOUNDARY, selection.click(new SurveySelection.Stake("minecraft:overworld", 0, 70, 0)));
        assertEquals(SurveySelection.ClickResult.ADDED, selection.click(stake(20, 20)));
        assertEquals(SurveySelection.ClickResult.UNDONE, selection.click(stake(20, 20)));
        assertEquals(SurveySelection.ClickResult.ADDED, selection.click(stake(0, 10)));
        // Clicking the first stake again with four stakes closes the ring, and every click after
        // that reports ALREADY_CLOSED.
        assertEquals(SurveySelection.ClickResult.CLOSED, selection.click(stake(0, 0)));
        assertEquals(SurveySelection.ClickResult.ALREADY_CLOSED, selection.click(stake(0, 0)));
        assertTrue(selection.isClosed());
        // Closing does not add the first stake a second time, so four stakes remain.
        assertEquals(4, selection.selectedStakes().size());

        SurveySelection replay = new SurveySelection();
        // Rebuilding the ring through add and closing it with a click shows that add and click
        // keep the same ring.
        for (SurveySelection.Stake s : selection.selectedStakes()) assertEquals(SurveySelection.AddResult.ADDED, replay.add(s));
        assertEquals(SurveySelection.ClickResult.CLOSED, replay.click(replay.selectedStakes().get(0)));
    }

    @Test
    void closingACrossedRingAndTheStakeLimitAreRefused() {
        SurveySelection spiral = new SurveySelection();
        // Each new edge of this spiral avoids the earlier ones, but the closing edge from (10,8)
        // to (0,0) passes (5,4) and so crosses the edge from (5,0) to (5,5).
        for (int[] p : new int[][] {{0, 0}, {5, 0}, {5, 5}, {-5, 5}, {-5, -5}, {10, -5}, {10, 8}})
            assertEquals(SurveySelection.ClickResult.ADDED, spiral.click(stake(p[0], p[1])));
        assertEquals(SurveySelection.ClickResult.INVALID_BOUNDARY, spiral.click(stake(0, 0)));
        assertFalse(spiral.isClosed());
        SurveySelection full = new SurveySelection();
        // The points (i, i²) lie on a parabola, so none of these edges cross and only the stake
        // count can refuse the next click.
        for (int i = 0; i < SurveySelection.MAX_STAKES; i++) assertEquals(SurveySelection.ClickResult.ADDED, full.click(stake(i, i * i)));
        assertEquals(SurveySelection.ClickResult.LIMIT_REACHED, full.click(stake(-1, 5)));
    }

    @Test
    void regionEditsNeedTheOwnerAndTheCurrentRevision() {
        UUID owner = UUID.randomUUID();
        // The area starts at revision 3 and uses the first Policy constant, so the update below
        // must pass 3 as the revision it expects.
        SurveyData.Area area = new SurveyData.Area(UUID.randomUUID(), owner, "minecraft:overworld", 3, "Field", "farm",
                SurveyData.Policy.values()[0], false, false, ring(0, 0, 10, 0, 10, 10));
        // The saved copy is at revision 4 and has its name trimmed of the spaces around " Meadow
        // ".
        RegionUpdates.Result saved = RegionUpdates.update(area, owner, 3, " Meadow ", "farm", SurveyData.Policy.values()[1], true, false);
        assertEquals(RegionUpdates.Status.SAVED, saved.status());
        assertEquals(4, saved.area().revision());
        assertEquals("Meadow", saved.area().name());
        assertEquals(RegionUpdates.Status.NOT_OWNER, RegionUpdates.update(area, UUID.randomUUID(), 3, "x", "y", area.policy(), false, false).status());
        // Passing revision 2 against an area at revision 3 is stale and gives CONFLICT.
        assertEquals(RegionUpdates.Status.CONFLICT, RegionUpdates.update(area, owner, 2, "x", "y", area.policy(), false, false).status());
    }
}
