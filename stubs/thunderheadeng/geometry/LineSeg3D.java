// Stand-in for the straight curve segment, written from its callers in this project.
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** The segment a + t(b − a); the end points are copied. */
public class LineSeg3D implements IParametric3D {
  private static final long serialVersionUID = 1L;

  private final Point3d d_a;
  private final Point3d d_b;

  public LineSeg3D(Point3d a, Point3d b) {
    d_a = new Point3d(a);
    d_b = new Point3d(b);
  }

  @Override
  public Point3d get(double t) {
    Point3d p = new Point3d();
    p.interpolate(d_a, d_b, t);
    return p;
  }

  @Override
  public Vector3d getTangent(double t) {
    Vector3d v = new Vector3d();
    v.sub(d_b, d_a);
    return v;
  }

  @Override
  public double length() {
    return d_a.distance(d_b);
  }

  @Override
  public boolean isLinear() {
    return true;
  }
}
