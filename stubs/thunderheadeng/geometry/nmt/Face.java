// Stand-in for the planar model face, written from its callers in this project.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.Arrays;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;

/** A planar polygon (vertices copied) that carries integer group tags. */
public class Face implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Plane3d d_plane;
  private final Point3d[] d_loop;
  private final int[] d_groups;

  /** A face in the given plane. */
  public Face(Plane3d plane, Point3d[] loop, int... groupIds) {
    d_plane = plane;
    d_loop = new Point3d[loop.length];
    for (int i = 0; i < loop.length; i++) d_loop[i] = new Point3d(loop[i]);
    d_groups = Arrays.stream(groupIds).distinct().sorted().toArray();
  }

  public Plane3d getPlane() {
    return d_plane;
  }

  /** The vertices, as fresh copies. */
  public Point3d[] getLoop() {
    Point3d[] r = new Point3d[d_loop.length];
    for (int i = 0; i < r.length; i++) r[i] = new Point3d(d_loop[i]);
    return r;
  }

  int[] groups() {
    return d_groups;
  }

  Point3d[] loop() {
    return d_loop;
  }

  public boolean partOfGroup(int groupId) {
    return Arrays.binarySearch(d_groups, groupId) >= 0;
  }

  /** The bounding box of the vertices. */
  public AABox getBounds() {
    Point3d min = new Point3d(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
    Point3d max = new Point3d(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
    for (Point3d p: d_loop) {
      min.set(Math.min(min.x, p.x), Math.min(min.y, p.y), Math.min(min.z, p.z));
      max.set(Math.max(max.x, p.x), Math.max(max.y, p.y), Math.max(max.z, p.z));
    }
    return new AABox(min, max);
  }

  /** The polygon's area in its plane (shoelace formula). */
  public double getArea() {
    return area(d_loop);
  }

  static double area(Point3d[] loop) {
    return loop.length < 3 ? 0 : 0.5 * newell(loop).length();
  }

  /** Σ (p_i − p_0) × (p_i+1 − p_0): along the normal, of length twice the area. */
  static Vector3d newell(Point3d[] loop) {
    Vector3d sum = new Vector3d();
    Vector3d a = new Vector3d();
    Vector3d b = new Vector3d();
    Vector3d c = new Vector3d();
    for (int i = 1; i + 1 < loop.length; i++) {
      a.sub(loop[i], loop[0]);
      b.sub(loop[i + 1], loop[0]);
      c.cross(a, b);
      sum.add(c);
    }
    return sum;
  }
}
