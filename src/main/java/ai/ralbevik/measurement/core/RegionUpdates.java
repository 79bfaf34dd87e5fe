/*
 * Checks an edit of an area in a fixed order: edit rights, then the expected revision, then
 * revision headroom and a non-null policy, then the normalized name and type. Each rejection
 * returns the unchanged area with its status. A saved edit returns a new area with the revision
 * raised by one and the new fields; id, owner, dimension and boundary are carried over from the
 * current area.
 */
package ai.ralbevik.measurement.core;

import java.util.Objects;
import java.util.UUID;

/** Validates and applies region edits. */
public final class RegionUpdates {
    private RegionUpdates() {
    }

    public enum Status {
        SAVED,
        NOT_OWNER,
        CONFLICT,
        INVALID
    }

    public record Result(Status status, SurveyData.Area area) {
    }

    public static Result update(SurveyData.Area current, UUID actor, long expectedRevision, String name, String type,
                                SurveyData.Policy policy, boolean tunnel, boolean viaduct) {
        Objects.requireNonNull(current);
        // Rights are checked before the revision, so a caller who may not edit gets NOT_OWNER even
        // when its revision is also stale.
        if (!SurveyData.canEdit(current, actor))
            return new Result(Status.NOT_OWNER, current);
        if (current.revision() != expectedRevision)
            return new Result(Status.CONFLICT, current);
        // Long.MAX_VALUE is refused because the saved revision adds one and would wrap to
        // Long.MIN_VALUE.
        if (current.revision() == Long.MAX_VALUE || policy == null)
            return new Result(Status.INVALID, current);
        try {
            String normalizedName = MarkerNames.normalize(name);
            String normalizedType = MarkerNames.normalize(type);
            if (normalizedName.isEmpty() || normalizedType.isEmpty())
                return new Result(Status.INVALID, current);
            // Every saved edit bumps the revision so an edit based on an older
            // revision is rejected as a conflict.
            SurveyData.Area updated = new SurveyData.Area(current.id(), current.owner(), current.dimension(),
                    current.revision() + 1L, normalizedName, normalizedType, policy, tunnel, viaduct,
                    current.boundary());
            return new Result(Status.SAVED, updated);
        } catch (IllegalArgumentException invalid) {
            // Any IllegalArgumentException raised while normalizing or building the updated area
            // becomes INVALID, with the current area returned unchanged.
            return new Result(Status.INVALID, current);
        }
    }
}
