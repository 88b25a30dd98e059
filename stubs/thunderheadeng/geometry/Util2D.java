// Stand-in for the 2D vector helpers, written from their callers in this project.
package thunderheadeng.geometry;

import java.util.Random;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/** 2D vector helpers; every vector result is fresh. */
public final class Util2D {
  private Util2D() {
  }

  /** Normalises v in place and returns its former length; if that is ≤ eps, returns 0 and leaves v. */
  public static double safeNormalize(Vector2d v, double eps) {
    double len = v.length();
    if (len <= eps) return 0.0;
    v.scale(1 / len);
    return len;
  }

  /** A unit vector at angle 2π·r.nextDouble(). */
  public static Vector2d newRandomVec2D(Random r) {
    double a = 2 * Math.PI * r.nextDouble();
    return new Vector2d(Math.cos(a), Math.sin(a));
  }

  /** b − a. */
  public static Vector2d vector(Point2d a, Point2d b) {
    return new Vector2d(b.x - a.x, b.y - a.y);
  }

  /** (b − a)/|b − a|, or (0,0) when a = b. */
  public static Vector2d vectorN(Point2d a, Point2d b) {
    Vector2d v = vector(a, b);
    double len = v.length();
    if (len > 0) v.scale(1 / len);
    return v;
  }

  /** a.x·b.y − a.y·b.x: positive when b is counter-clockwise of a. */
  public static double cross(Vector2d a, Vector2d b) {
    return a.x * b.y - a.y * b.x;
  }
}
