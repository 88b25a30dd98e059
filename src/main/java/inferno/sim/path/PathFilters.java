package inferno.sim.path;

import inferno.data2.WingedEdge;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * Path-change filters. Every filter is serializable.
 */
public class PathFilters
{
    private PathFilters()
    {
    }

    /** Tests the crossed edge of a path change with an edge filter. */
    private static class FilterEdges implements Predicate<PathChange>, Serializable
    {
        private static final long serialVersionUID = 1L;

        private final Predicate<WingedEdge> edgeFilter;

        FilterEdges(Predicate<WingedEdge> edgeFilter)
        {
            this.edgeFilter = edgeFilter;
        }

        @Override
        public boolean test(PathChange pc)
        {
            return edgeFilter.test(pc.edge);
        }
    }

    /**
     * Turns an edge filter into a path-change filter that tests the crossed edge.
     */
    public static Predicate<PathChange> filterEdges(Predicate<WingedEdge> edgeFilter)
    {
        return new FilterEdges(edgeFilter);
    }
}
