package inferno.geom;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Intersection tests of the steering code.
 */
public class Inter {
  private Inter() { }

  /** A fresh v·s. */
  public static Vector3d scale(Vector3d v, double s) {
    Vector3d r = new Vector3d(v);
    r.scale(s);
    return r;
  }

  /**
   * The earliest time t ≥ 0 at which two upright cylinders moving at constant velocities touch:
   * 0 if they already overlap, +∞ if they never do.
   */
  public static double getOccCollision(Point3d p1, double r1, double h1, Vector3d v1,
      Point3d p2, double r2, double h2, Vector3d v2, double eps) {
    // GAP #4
    throw new UnsupportedOperationException();
  }
}
