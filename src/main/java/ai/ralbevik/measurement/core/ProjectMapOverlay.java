/*
 * Paints ARGB fills for a project's visible regions onto the map grid, only on cells whose flags
 * carry TabletMaps.KNOWN. Each row is sampled at its cell centre and scanned against each region
 * boundary with the even-odd rule, pairing sorted crossings into inside spans. Later regions
 * overwrite earlier ones where they overlap, and the selected region gets alpha 0x55 instead of
 * 0x30.
 */
package ai.ralbevik.measurement.core;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Composition of project region fills over the 96x96 map raster flags. */
public final class ProjectMapOverlay
{
    private ProjectMapOverlay()
    {
    }

    public static int[] fills(EngineeringProjects.Project project, int cx, int cz, int step, byte[] flags,
        UUID selected)
    {
        if (flags.length != TabletMaps.CELLS || !ExploredMap.validView(cx, cz, step))
            throw new IllegalArgumentException("view");
        int[] result = new int[flags.length];
        // A null project yields all-zero, fully transparent fills.
        if (project == null) return result;
        for (var drawn : project.regions())
        {
            if (!drawn.style().visible()) continue;
            var boundary = drawn.source().boundary();
            int color = (drawn.source().id().equals(selected) ? 0x55 : 0x30) << 24 | drawn.style().color();
            for (int row = 0; row < TabletMaps.GRID; row++)
            {
                // World z of the row's cell centre, with the view centred on cz.
                double z = cz + (row - TabletMaps.GRID / 2.0 + .5) * step;
                List<Double> crossings = new ArrayList<>();
                for (int i = 0; i < boundary.size(); i++)
                {
                    var a = boundary.get(i);
                    var b = boundary.get((i + 1) % boundary.size());
                    // An edge counts only when it straddles z with one end strictly above, so
                    // horizontal edges are skipped and the division never has a zero denominator.
                    if (a.z() > z != b.z() > z)
                        crossings.add(a.x() + (z - a.z()) * ((double)b.x() - a.x()) / ((double)b.z() - a.z()));
                }
                crossings.sort(Double::compare);
                for (int i = 1; i < crossings.size(); i += 2)
                {
                    // Columns are those whose centres lie between the pair, half-open; a crossing
                    // exactly on a centre includes that column as first and excludes it as last.
                    int first = Math.max(0, (int)Math.ceil((crossings.get(i - 1) - cx) / step
                        + TabletMaps.GRID / 2.0 - .5));
                    int last = Math.min(TabletMaps.GRID, (int)Math.ceil((crossings.get(i) - cx) / step
                        + TabletMaps.GRID / 2.0 - .5));
                    for (int column = first; column < last; column++)
                        if ((flags[row * TabletMaps.GRID + column] & TabletMaps.KNOWN) != 0)
                            result[row * TabletMaps.GRID + column] = color;
                }
            }
        }
        return result;
    }
}
