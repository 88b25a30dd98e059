// Stand-in for the axis-aligned box, written from its callers in this project.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** A closed axis-aligned box, held by value. */
public class AABox implements ITest, Serializable {
  private static final long serialVersionUID = 1L;

  private final Point3d d_min;
  private final Point3d d_max;

  /** The box [min, max] on every axis; the corners are copied. */
  public AABox(Point3d min, Point3d max) {
    d_min = new Point3d(min);
    d_max = new Point3d(max);
  }

  public double getMinX() { return d_min.x; }
  public double getMinY() { return d_min.y; }
  public double getMinZ() { return d_min.z; }
  public double getMaxX() { return d_max.x; }
  public double getMaxY() { return d_max.y; }
  public double getMaxZ() { return d_max.z; }

  /** Extent along x. */
  public double getWidth() { return d_max.x - d_min.x; }

  /** Extent along y. */
  public double getDepth() { return d_max.y - d_min.y; }

  /** True if p lies in the closed box, z included. */
  public boolean contains(Point3d p) {
    return p.x >= d_min.x && p.x <= d_max.x && p.y >= d_min.y && p.y <= d_max.y
        && p.z >= d_min.z && p.z <= d_max.z;
  }

  /** Closed overlap on all three axes. */
  public boolean intersects(AABox o) {
    return o.d_min.x <= d_max.x && o.d_max.x >= d_min.x && o.d_min.y <= d_max.y && o.d_max.y >= d_min.y
        && o.d_min.z <= d_max.z && o.d_max.z >= d_min.z;
  }

  @Override
  public Containment test(AABox bounds) {
    if (!intersects(bounds)) return Containment.OUTSIDE;
    return contains(bounds.d_min) && contains(bounds.d_max) ? Containment.INSIDE : Containment.PARTIAL;
  }
}
