package inferno.sim.path;

import inferno.data2.WingedEdge;

import java.io.Serializable;

/**
 * One step of a path that crosses an edge.
 */
public class PathChange implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The edge crossed. */
    public final WingedEdge edge;

    public PathChange(WingedEdge edge)
    {
        // The edge is all a path-change filter can test.
        this.edge = edge;
    }
}
