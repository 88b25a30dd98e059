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

    /**
     * Turns an edge filter into a path-change filter that tests the crossed edge.
     */
    public static Predicate<PathChange> filterEdges(Predicate<WingedEdge> edgeFilter)
    {
        // The intersection cast makes the lambda serializable. It captures edgeFilter, so it
        // serializes only if edgeFilter does, as the EdgeFilters ones do.
        return (Predicate<PathChange> & Serializable) pc -> edgeFilter.test(pc.edge);
    }
}
