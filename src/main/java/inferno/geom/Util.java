package inferno.geom;

import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.sim.steering.LostException;

import java.util.Collection;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Spline3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Geometry helpers of the steering code.
 */
public class Util {
  private Util() { }

  /** True if no component is NaN or infinite. */
  public static boolean isValid(Vector3d v) {
    return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
  }

  /** A fresh vector with v's x and y, and the z that puts it in the plane. */
  public static Vector3d projectAlongZ(Plane3d plane, Vector3d v) {
    Vector3d r = new Vector3d(v);
    projectAlongZEq(plane, r);
    return r;
  }

  /** Sets v's z so that v lies in the plane, in place. */
  public static void projectAlongZEq(Plane3d plane, Vector3d v) {
    // Solves n·v = 0 for z, so the plane must not be vertical; n = (0, 0.6, 0.8) and v = (1, 2, ·)
    // give z = -1.5.
    v.z = -(plane.n.x * v.x + plane.n.y * v.y) / plane.n.z;
  }

  /**
   * Normalises v in place; returns its original length, or 0.0 (leaving v unchanged) when that is
   * at most eps.
   */
  public static double safeNormalize(Vector3d v, double eps) {
    double len = v.length();
    // Short vectors are left as they are, so callers must check for 0 before using v as a
    // direction.
    if (len <= eps) return 0.0;
    v.scale(1.0 / len);
    return len;
  }

  /** A quadratic Bézier curve. */
  public static IParametric3D newCurve(Point3d p0, Point3d ctrl, Point3d p2) {
    return new Spline3D.Quadratic(p0, ctrl, p2);
  }

  /** A cubic Bézier curve. */
  public static IParametric3D newCurve(Point3d p0, Point3d c1, Point3d c2, Point3d p3) {
    return new Spline3D.Cubic(p0, c1, c2, p3);
  }

  /**
   * Wraps the curve in a seek curve, with a wall slider for the walls the agent's collision disc
   * touches.
   *
   * @throws LostException when the agent cannot be placed on the mesh
   */
  public static SeekCurve generateSeekCurve(KB kb, OccAgent oa, IParametric3D curve,
      Predicate<WingedEdge> edgeFilter) throws LostException {
    Mesh mesh = kb.getMesh();
    // A copy, so the slider keeps the position from the moment the curve is made.
    Point3d pos = new Point3d(oa.getPos());
    // Uses the agent's known triangle, and looks one up by position only when there is none.
    Tri tri = oa.getLoc() != null ? oa.getLoc().tri : mesh.getTri(pos);
    if (tri == null) throw new LostException("occupant " + oa.getOcc().name + " is not on the navigation mesh");
    Predicate<PathChange> filter = PathFilters.filterEdges(edgeFilter);
    Collection<Mesh.BoundaryDist> walls = mesh.getCloseBoundaries(tri, pos, oa.getOcc().curNode,
        oa.getCollisionRadius() + 1e-4, filter);
    // The same filter serves the wall slider and the seek curve.
    return new SeekCurve(curve, new WallSlider(pos, filter, theUtil.map(walls, b -> b.edge)), filter);
  }

  /**
   * The normal of a wall, pointing from the wall towards point (v1), and the point of the wall
   * nearest point (v2).
   */
  public static Pair<Vector3d, Point3d> getWallNorm(WingedEdge wall, Predicate<PathChange> filter,
      Point3d point) {
    Point3d a = wall.base.n1.p, b = wall.base.n2.p;
    // f is the parameter along a to b in plan; z is ignored.
    double f = Inter2D.nearestTOnLineSeg(point.x, point.y, a.x, a.y, b.x, b.y);
    // Clamped to an end point when the nearest parameter falls outside the segment.
    Point3d q = f <= 0 ? new Point3d(a) : f >= 1 ? new Point3d(b) : Util3D.linesegPoint(a, b, f);
    // The left normal of n1->n2 points into t1; a point on the wall's line takes a walkable side.
    Vector3d n = new Vector3d(a.y - b.y, b.x - a.x, 0);
    double side = n.x * (point.x - q.x) + n.y * (point.y - q.y);
    if (side < 0 || (side == 0 && wall.t1 == null)) n.negate();
    n.normalize();
    return new Pair<>(n, q);
  }
}
