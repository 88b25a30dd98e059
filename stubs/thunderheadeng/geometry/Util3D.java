// Stand-in for the 3D vector helpers, written from their callers in this project.
package thunderheadeng.geometry;

import java.util.Random;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/** 3D vector helpers; every vector or point result is fresh. */
public final class Util3D {
  private Util3D() {
  }

  /** v·s. */
  public static Vector3d scale(Vector3d v, double s) {
    return new Vector3d(v.x * s, v.y * s, v.z * s);
  }

  /** A normalised copy of v; a zero vector stays zero. */
  public static Vector3d normalize(Vector3d v) {
    Vector3d r = new Vector3d(v);
    double len = r.length();
    if (len > 0) r.scale(1 / len);
    return r;
  }

  /** −v. */
  public static Vector3d negate(Vector3d v) {
    return new Vector3d(-v.x, -v.y, -v.z);
  }

  /** Normalises v in place and returns its former length; if that is ≤ eps, returns 0 and leaves v. */
  public static double safeNormalize(Vector3d v, double eps) {
    double len = v.length();
    if (len <= eps) return 0.0;
    v.scale(1 / len);
    return len;
  }

  /** p + v. */
  public static Point3d add(Point3d p, Tuple3d v) {
    return new Point3d(p.x + v.x, p.y + v.y, p.z + v.z);
  }

  /** p − v. */
  public static Point3d sub(Point3d p, Tuple3d v) {
    return new Point3d(p.x - v.x, p.y - v.y, p.z - v.z);
  }

  /** b − a. */
  public static Vector3d vector(Point3d a, Point3d b) {
    return new Vector3d(b.x - a.x, b.y - a.y, b.z - a.z);
  }

  /** (b − a)/|b − a|, or the zero vector when a = b. */
  public static Vector3d vectorN(Point3d a, Point3d b) {
    return normalize(vector(a, b));
  }

  /** a + t(b − a). */
  public static Point3d linesegPoint(Point3d a, Point3d b, double t) {
    return new Point3d(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y), a.z + t * (b.z - a.z));
  }

  /** A random horizontal unit vector (cos θ, sin θ, 0), θ = 2π·r.nextDouble(). */
  public static Vector3d newRandomVector(Random r) {
    double a = 2 * Math.PI * r.nextDouble();
    return new Vector3d(Math.cos(a), Math.sin(a), 0);
  }

  /** a × b. */
  public static Vector3d cross(Vector3d a, Vector3d b) {
    Vector3d c = new Vector3d();
    c.cross(a, b);
    return c;
  }
}
