package inferno.sim.path;

import inferno.data2.Mesh;
import inferno.data2.TriPoint;

import javax.vecmath.Vector3d;

/**
 * Seek targets are cloned, so a path follower can copy its state, including the current seek point
 * and visibility flag.
 */
public interface IPathSeek extends Cloneable
{
    /**
     * Narrows Object.clone() to public with a covariant return, so callers need no cast or checked
     * exception.
     */
    public IPathSeek clone();


    /**
     * Updates seek point and returns it.
     * 
     * @param startPt
     *            starting point from which to seek.
     * @param radius
     *            radius of obstructions.
     * @param mesh
     *            mesh containing obstruction info.
     * @return
     *         current seek point.
     */
    public TriPoint updateSeekPt(TriPoint startPt, double radius, Mesh mesh);


    /**
     * Returns current seek point without updating it.  Method updateSeekPt() must be called before the
     * first time this method is called.
     * 
     * @return
     *         current seek point.
     */
    public TriPoint getSeekPt();


    /**
     * Update the visibility of this seek point based on whether it is visible from startPt in mesh.
     * 
     * @param startPt
     *            starting point from which to seek (if this seek point is visible from startPt).
     * @param radius
     *            radius of obstructions.
     * @param mesh
     *            mesh containing obstruction info.
     * @return
     *         true if the seek point is currently visible, false otherwise.
     */
    public boolean updateVisibility(TriPoint startPt, double radius, Mesh mesh);


    /**
     * Returns true if most recently updated seek point is visible from startPt in mesh, false otherwise.
     * Method updateVisibility() must be called before the first time this method is called.
     * 
     * @return
     *         true if most recently updated seek point is visible from startPt in mesh, false otherwise.
     */
    public boolean isVisible();


    /**
     * Returns direction associated with most recent seek point (null if there is none).  This will usually
     * be the normal of the obstruction creating this seek point.  For instance, if this seek point was
     * created for seeking around the closest vertex of an obstruction triangle, then the direction might
     * be a vector from the vertex toward the seek point.  If this seek point was created for circle-to-edge
     * seeking, then the direction might be the normal of that edge toward the seek point.
     * 
     * @return
     *         direction associated with most recent seek point, or null if there is none.
     */
    public Vector3d getPredictDir();
}
