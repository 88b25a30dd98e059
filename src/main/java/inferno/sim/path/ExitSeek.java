package inferno.sim.path;

import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;

/**
 * ExitSeek implements seeking toward a barrier edge.<br><br>
 * The seek point is updated as the agent moves.  It is placed on the edge near the point closest to
 * the agent, taking the radius of the agent into account.  If the seek point is not visible, the
 * seek point reverts to the backup point.
 */
public class ExitSeek implements IPathSeek, Serializable
{
    //======================================================================================================================
    // Constants

    private static final long serialVersionUID  = 1L;


    //======================================================================================================================
    // Data

    /** Edge to be negotiated. */
    public final WingedEdge edge;

    /** Point used if the current seek point on the edge is not visible. */
    private final TriPoint  backupPt;

    /** Size of agent traversing the edge. */
    private final double    radius;

    /** Filters barrier edge obstruction tests. */
    private final Predicate<WingedEdge> edgeFilter;

    /** Current location to seek. */
    private TriPoint        currEdgeSeek;

    /** Whether the current seek point was visible at the last visibility update. */
    private boolean         visible;

    /** Cached direction perpendicular to the edge, computed on first request. */
    private Vector3d        seekDir;


    //======================================================================================================================
    // Public methods

    public ExitSeek(Mesh mesh,
                    WingedEdge edge,
                    TriPoint backupPt,
                    double radius,
                    Predicate<WingedEdge> edgeFilter)
    {
        // The mesh parameter is not used here; the seek point starts at the backup point until
        // updateSeekPt() is called.
        this.edge = edge;
        this.backupPt = backupPt;
        this.radius = radius;
        this.edgeFilter = edgeFilter;
        visible = true;

        //-- update seek point
        currEdgeSeek = backupPt;
    }
 
    
    /**
     * High-speed, shallow copy clone operation.
     */
    @Override
    public ExitSeek clone()
    {
        // Shallow copy: the clone shares edge, backup point, filter, current seek point and cached
        // seekDir with this instance.
        ExitSeek o = null;
        try
        {
            o = (ExitSeek)super.clone();
        }
        catch(CloneNotSupportedException e)
        {
        }

        return(o);
    }


    /**
     * Updates seek point and returns it.
     */
    @Override
    public TriPoint updateSeekPt(TriPoint pickPt, double radius, Mesh mesh)
    {
        // Cleared first so that a failure inside the mesh calls leaves no stale seek point behind.
        currEdgeSeek = null;
        //-- determine point on edge closest to the agent, then find an unobstructed point on the edge for the agent's radius.
        Point3d radiusPt = Inter3D.nearestPointOnLineSeg(edge.base.n1.p, edge.base.n2.p, pickPt.p);

        // Either adjacent triangle serves to anchor the point on the edge; t1 is preferred, and t2
        // is used for a boundary edge with only one side.
        Tri t = edge.t1 != null ? edge.t1 : edge.t2;
        // Uses the radius given at construction, not the method argument, so the clearance along
        // the edge stays fixed for this seek.
        currEdgeSeek = mesh.getUnobstructedPointOnEdge(this.radius, new TriPoint(t, radiusPt), edge);
        assert(currEdgeSeek != null);

        return(currEdgeSeek);
    }


    @Override
    public TriPoint getSeekPt()
    {
        return(currEdgeSeek);
    }


    /**
     * The backup point is kept once it replaces the edge point, until updateSeekPt() runs again;
     * the result reflects whichever point was tested last.
     */
    @Override
    public boolean updateVisibility(TriPoint pickPt, double radius, Mesh mesh)
    {
        //-- if visibility has become obscured, then try backup
        visible = !mesh.isPathObstructed(pickPt, currEdgeSeek, radius, edgeFilter);
        if (!visible)
        {
            currEdgeSeek = backupPt;
            // The second test decides the result: true means the backup point is reachable, false
            // means neither point is.
            visible = !mesh.isPathObstructed(pickPt, currEdgeSeek, radius, edgeFilter);
        }

        return(visible);
    }


    /**
     * Returns true if the current seek point was visible at the last visibility update.
     */
    @Override
    public boolean isVisible()
    {
        return(visible);
    }

    
    /**
     * Returns the normalized cross product of the edge direction and the normal of the triangle
     * adjacent to the edge.
     */
    @Override
    public Vector3d getPredictDir()
    {
        // Computed once and cached; the edge and its triangle are final, so the direction cannot
        // change afterwards.
        if (seekDir == null)
        {
            Tri t = edge.t1 != null ? edge.t1 : edge.t2;
            // If the triangle has no use of this edge, seekDir stays null and the loop runs again
            // on the next call.
            for(WingedEdgeUse eu : t.eu)
            {
                if (eu.wedge == edge)
                {
                    // The cross product of the edge direction with the triangle normal lies in the
                    // triangle plane, perpendicular to the edge; its sign follows the edge use's
                    // direction.
                    seekDir = Util3D.cross(eu.edgeDir(), t.normal);
                    seekDir.normalize();
                    break;
                }
            }
        }

        return(seekDir);
    }

}
