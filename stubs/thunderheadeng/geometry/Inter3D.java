// Stand-in for the 3D proximity helpers, written from their callers in this project.
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** 3D proximity helpers. */
public final class Inter3D {
  private Inter3D() {
  }

  /**
   * {t1, t2} such that p1 + t1·d1 and p2 + t2·d2 are the closest points of the two infinite
   * lines, or null when |d1 × d2| ≤ eps (near-parallel lines).
   */
  public static double[] lineLineProximityT(Point3d p1, Vector3d d1, Point3d p2, Vector3d d2, double eps) {
    Vector3d x = new Vector3d();
    x.cross(d1, d2);
    if (x.length() <= eps) return null;
    Vector3d w = new Vector3d();
    w.sub(p1, p2);
    double a = d1.dot(d1);
    double b = d1.dot(d2);
    double c = d2.dot(d2);
    double d = d1.dot(w);
    double e = d2.dot(w);
    double den = a * c - b * b;
    return new double[] { (b * e - c * d) / den, (a * e - b * d) / den };
  }

  /** Point last: squared distance from p to segment ab. */
  public static double distSqToNearestPtOnLineSeg(Point3d a, Point3d b, Point3d p) {
    return nearestPointOnLineSeg(a, b, p).distanceSquared(p);
  }

  /** Point last: the point of segment ab nearest to p, fresh. */
  public static Point3d nearestPointOnLineSeg(Point3d a, Point3d b, Point3d p) {
    double dx = b.x - a.x;
    double dy = b.y - a.y;
    double dz = b.z - a.z;
    double lenSq = dx * dx + dy * dy + dz * dz;
    double t = lenSq == 0 ? 0 : Util.clampT(((p.x - a.x) * dx + (p.y - a.y) * dy + (p.z - a.z) * dz) / lenSq, 0, 1);
    return new Point3d(a.x + t * dx, a.y + t * dy, a.z + t * dz);
  }
}
