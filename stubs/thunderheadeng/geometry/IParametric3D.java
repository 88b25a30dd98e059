// Stand-in for the parametric curve type, written from its callers in this project.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A curve over t in [0, 1]. */
public interface IParametric3D extends Serializable {
  /** The point at t, fresh. */
  Point3d get(double t);

  /** dP/dt at t: not normalised, fresh, zero-length for a degenerate curve. */
  Vector3d getTangent(double t);

  /** Arc length over [0, 1]. */
  double length();

  /** True if the curve is a straight segment. */
  boolean isLinear();
}
