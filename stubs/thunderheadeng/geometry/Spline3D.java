// Stand-in for the Bezier curves, written from their callers in this project.
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A Bezier curve over t in [0, 1], given by its control points (copied). */
public abstract class Spline3D implements IParametric3D {
  private static final long serialVersionUID = 1L;

  // 5-point Gauss-Legendre nodes and weights on [-1, 1].
  private static final double[] GL_X = { 0, -0.5384693101056831, 0.5384693101056831,
      -0.9061798459386640, 0.9061798459386640 };
  private static final double[] GL_W = { 0.5688888888888889, 0.4786286704993665, 0.4786286704993665,
      0.2369268850561891, 0.2369268850561891 };
  private static final int GL_SPANS = 8;

  /** Control points, start point first and end point last. */
  protected final Point3d[] d_pts;
  private final double d_length;

  protected Spline3D(Point3d... pts) {
    d_pts = new Point3d[pts.length];
    for (int i = 0; i < pts.length; i++) d_pts[i] = new Point3d(pts[i]);
    double len = 0;
    for (int s = 0; s < GL_SPANS; s++) {
      for (int k = 0; k < GL_X.length; k++) {
        double t = (s + 0.5 + 0.5 * GL_X[k]) / GL_SPANS;
        len += GL_W[k] * 0.5 / GL_SPANS * getTangent(t).length();
      }
    }
    d_length = len;
  }

  /** de Casteljau evaluation of the given points at t, into out. */
  private static void casteljau(double[][] c, int n, double t, double[] out) {
    for (int r = n - 1; r > 0; r--) {
      for (int i = 0; i < r; i++) {
        for (int k = 0; k < 3; k++) c[i][k] = (1 - t) * c[i][k] + t * c[i + 1][k];
      }
    }
    System.arraycopy(c[0], 0, out, 0, 3);
  }

  @Override
  public Point3d get(double t) {
    int n = d_pts.length;
    double[][] c = new double[n][3];
    for (int i = 0; i < n; i++) d_pts[i].get(c[i]);
    double[] out = new double[3];
    casteljau(c, n, t, out);
    return new Point3d(out);
  }

  @Override
  public Vector3d getTangent(double t) {
    // B'(t) = deg * (Bezier of the differences P[i+1] - P[i]).
    int deg = d_pts.length - 1;
    double[][] c = new double[deg][3];
    for (int i = 0; i < deg; i++) {
      c[i][0] = d_pts[i + 1].x - d_pts[i].x;
      c[i][1] = d_pts[i + 1].y - d_pts[i].y;
      c[i][2] = d_pts[i + 1].z - d_pts[i].z;
    }
    double[] out = new double[3];
    casteljau(c, deg, t, out);
    return new Vector3d(deg * out[0], deg * out[1], deg * out[2]);
  }

  @Override
  public double length() {
    return d_length;
  }

  /** True if all control points lie on one line. */
  @Override
  public boolean isLinear() {
    Point3d a = d_pts[0];
    Vector3d dir = new Vector3d();
    for (Point3d p: d_pts) {
      if (a.distanceSquared(p) > dir.lengthSquared()) dir.sub(p, a);
    }
    double len = dir.length();
    if (len == 0) return true;
    Vector3d v = new Vector3d();
    Vector3d x = new Vector3d();
    for (Point3d p: d_pts) {
      v.sub(p, a);
      x.cross(v, dir);
      if (x.length() / len > 1e-9 * len) return false;
    }
    return true;
  }

  public Point3d getP1() { return new Point3d(d_pts[0]); }
  public Point3d getP2() { return new Point3d(d_pts[d_pts.length - 1]); }

  /** Quadratic Bezier (1−t)²P1 + 2t(1−t)C + t²P2. */
  public static class Quadratic extends Spline3D {
    private static final long serialVersionUID = 1L;

    public Quadratic(Point3d p1, Point3d c, Point3d p2) {
      super(p1, c, p2);
    }

    /** The control point C. */
    public Point3d getC1() { return new Point3d(d_pts[1]); }

    /** The second control point of the same curve raised to a cubic: P2 + 2/3 (C − P2). */
    public Point3d getC2() {
      Point3d p = new Point3d();
      p.interpolate(d_pts[2], d_pts[1], 2.0 / 3.0);
      return p;
    }
  }

  /** Cubic Bezier (1−t)³P1 + 3t(1−t)²C1 + 3t²(1−t)C2 + t³P2. */
  public static class Cubic extends Spline3D {
    private static final long serialVersionUID = 1L;

    public Cubic(Point3d p1, Point3d c1, Point3d c2, Point3d p2) {
      super(p1, c1, c2, p2);
    }

    public Point3d getC1() { return new Point3d(d_pts[1]); }
    public Point3d getC2() { return new Point3d(d_pts[2]); }
  }
}
