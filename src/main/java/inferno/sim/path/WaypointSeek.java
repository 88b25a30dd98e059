package inferno.sim.path;

import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

/**
 * Seeks a fixed point; only its visibility changes as the agent moves.
 */
public class WaypointSeek implements IPathSeek, Serializable
{
    //======================================================================================================================
    // Constants

    static final long serialVersionUID = 1L;


    //======================================================================================================================
    // Data

    /** The point to seek. */
    private final TriPoint  pt;

    /** Filters waypoint obstruction tests. */
    private final Predicate<WingedEdge> edgeFilter;

    /** Whether waypoint is visible from current agent location. */
    private boolean     isVisible = true;


    //======================================================================================================================
    // Public methods

    public WaypointSeek(final TriPoint pt,
                        final Predicate<WingedEdge> edgeFilter)
    {
        // The point is shared, not copied, so clones and the caller hold the same TriPoint.
        this.pt = pt;
        this.edgeFilter = edgeFilter;
    }

 
    /**
     * High-speed, shallow copy clone operation.
     */
    @Override
    public WaypointSeek clone()
    {
        // Shallow copy: the clone shares the point and filter but gets its own visibility flag.
        WaypointSeek o = null;
        try
        {
            o = (WaypointSeek)super.clone();
        }
        catch(CloneNotSupportedException e)
        {
        }

        return(o);
    }


    /**
     * Returns the fixed waypoint; it never changes.
     */
    @Override
    public TriPoint updateSeekPt(TriPoint pickPt, double radius, Mesh mesh)
    {
        // Position and radius are ignored because the target never moves.
        return(pt);
    }


    @Override
    public TriPoint getSeekPt()
    {
        return(pt);
    }


    @Override
    public boolean updateVisibility(TriPoint pickPt, double radius, Mesh mesh)
    {
        // Unlike ExitSeek there is no fallback point; an obstructed waypoint just reports false.
        isVisible = !mesh.isPathObstructed(pickPt, pt, radius, edgeFilter);

        return(isVisible);
    }


    /**
     * Returns true if most recently updated seek point is visible, false otherwise.
     */
    @Override
    public boolean isVisible()
    {
        return(isVisible);
    }


    /**
     * No predicted direction.
     *
     * @return
     *          null always.
     */
    @Override
    public Vector3d getPredictDir()
    {
        return(null);
    }


    @Override
    public String toString()
    {
        // The label in this text is what appears in logs and debugger output.
        StringBuffer sb = new StringBuffer("[PathFollow$WaypointSeek: ");
        sb.append("isVisible=" + isVisible)
          .append(", pt=" + pt.p)
          .append("]");

        return(sb.toString());
    }

}
