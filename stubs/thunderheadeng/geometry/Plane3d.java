// Stand-in for the 3D plane, written from its callers in this project.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** The plane n·p + d = 0 with a unit normal n. The fields must not be mutated. */
public class Plane3d implements Serializable {
  private static final long serialVersionUID = 1L;

  /** Unit normal. */
  public final Vector3d n;
  /** Offset: n·p + d = 0 for every point p of the plane. */
  public final double d;

  /** The plane through the first three points, normal (p1 − p0) × (p2 − p0). */
  public Plane3d(Point3d[] pts) {
    this(cross(pts[0], pts[1], pts[2]), pts[0]);
  }

  /** The plane with normal direction {@code normal} (normalised here) through {@code onPlane}. */
  public Plane3d(Vector3d normal, Point3d onPlane) {
    n = new Vector3d(normal);
    n.normalize();
    d = -(n.x * onPlane.x + n.y * onPlane.y + n.z * onPlane.z);
  }

  private static Vector3d cross(Point3d p0, Point3d p1, Point3d p2) {
    Vector3d a = new Vector3d();
    Vector3d b = new Vector3d();
    a.sub(p1, p0);
    b.sub(p2, p0);
    Vector3d c = new Vector3d();
    c.cross(a, b);
    return c;
  }
}
