// Stand-in for the 2D proximity and intersection helpers, written from their callers in this project.
package thunderheadeng.geometry;

/** 2D proximity and intersection helpers. Mind the argument orders. */
public final class Inter2D {
  private Inter2D() {
  }

  /** Segment (x1,y1)-(x2,y2) first, point last: squared distance from P to the segment. */
  public static double distSqToNearestPtOnLineSeg(double x1, double y1, double x2, double y2,
      double px, double py) {
    double t = nearestTOnLineSeg(px, py, x1, y1, x2, y2);
    double dx = px - (x1 + t * (x2 - x1));
    double dy = py - (y1 + t * (y2 - y1));
    return dx * dx + dy * dy;
  }

  /** Point first: the t in [0, 1] of the point of segment (x1,y1)-(x2,y2) nearest to P; 0 if the segment is a point. */
  public static double nearestTOnLineSeg(double px, double py, double x1, double y1, double x2, double y2) {
    double dx = x2 - x1;
    double dy = y2 - y1;
    double lenSq = dx * dx + dy * dy;
    if (lenSq == 0) return 0;
    return Util.clampT(((px - x1) * dx + (py - y1) * dy) / lenSq, 0, 1);
  }

  /** Squared distance from Q to the line through P with direction D: ((Q−P)×D)²/|D|². */
  public static double distSqToNearestPtOnLine(double px, double py, double dx, double dy, double qx, double qy) {
    double c = (qx - px) * dy - (qy - py) * dx;
    return c * c / (dx * dx + dy * dy);
  }

  /**
   * {t0, t1}, t0 ≤ t1, with |P + tD − C|² = r², or null when the discriminant is below −eps
   * (the line misses the circle). A negative discriminant within eps counts as tangent.
   */
  public static double[] lineCircleIsect(double px, double py, double dx, double dy, double cx, double cy,
      double r, double eps) {
    double fx = px - cx;
    double fy = py - cy;
    double a = dx * dx + dy * dy;
    double b = 2 * (fx * dx + fy * dy);
    double c = fx * fx + fy * fy - r * r;
    double disc = b * b - 4 * a * c;
    if (disc < -eps || a == 0) return null;
    double s = Math.sqrt(Math.max(disc, 0));
    return new double[] { (-b - s) / (2 * a), (-b + s) / (2 * a) };
  }
}
