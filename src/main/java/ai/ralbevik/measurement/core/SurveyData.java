package ai.ralbevik.measurement.core;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Saved survey regions: their outline, owner and the policy for routes that cross them. */
public final class SurveyData {
    private SurveyData() {
    }

    public record Point(int x, int z) {
    }

    /** How routes treat the region. The first constant is the default the forms start on. */
    public enum Policy { ALLOW, AVOID, FORBID }

    public record Area(UUID id, UUID owner, String dimension, long revision, String name, String type,
                       Policy policy, boolean allowTunnel, boolean allowViaduct, List<Point> boundary) {
        public Area {
            Objects.requireNonNull(id);
            Objects.requireNonNull(owner);
            Objects.requireNonNull(dimension);
            Objects.requireNonNull(name);
            Objects.requireNonNull(type);
            Objects.requireNonNull(policy);
            boundary = List.copyOf(boundary);
        }
    }

    /** Only the owner may edit a region. */
    public static boolean canEdit(Area area, UUID actor) {
        return area.owner().equals(actor);
    }
}
