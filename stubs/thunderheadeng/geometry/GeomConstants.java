// Stand-in for the shared geometry constants, written from its callers in this project.
package thunderheadeng.geometry;

import javax.vecmath.Vector3d;

/** Shared constants. They are shared instances and must never be mutated. */
public final class GeomConstants {
  public static final Vector3d VEC3D_ZERO = new Vector3d(0, 0, 0);

  private GeomConstants() {
  }
}
