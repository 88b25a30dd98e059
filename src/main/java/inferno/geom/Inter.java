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
    // Cylinders whose height ranges do not meet never collide, whatever their plan motion;
    // vertical speed is not considered.
    if (p2.z > p1.z + h1 || p1.z > p2.z + h2) return Double.POSITIVE_INFINITY;
    double px = p2.x - p1.x, py = p2.y - p1.y, vx = v2.x - v1.x, vy = v2.y - v1.y, r = r1 + r2;
    double c = px * px + py * py - r * r;
    // Already within the summed radii.
    if (c <= 0) return 0;
    double a = vx * vx + vy * vy, b = px * vx + py * vy, disc = b * b - a * c;
    // No relative motion, moving apart, or passing wide all give infinity.
    if (a <= eps || b >= 0 || disc < 0) return Double.POSITIVE_INFINITY;
    // The smaller root of a·t² + 2b·t + c = 0. For a 5 m gap along x, radius sum 1 and closing
    // speed 2 m/s: c = 24, a = 4, b = -10, disc = 4, so t = 2 s.
    return (-b - Math.sqrt(disc)) / a;
  }
}
