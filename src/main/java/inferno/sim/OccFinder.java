package inferno.sim;

import java.io.Serializable;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Plane3d;

/**
 * Spatial search for occupants near a point.
 */
public class OccFinder implements Serializable {
  private static final long serialVersionUID = 1L;

  public OccFinder() {
  }

  /**
   * The occupants within radius of center horizontally, whose extent [z, z + height] overlaps
   * [zMin, zMax], accepted by filter and on the inner side of every clip plane.
   */
  public List<OccAgent> occsNear(Point3d center, double radius, double zMin, double zMax,
      Predicate<OccAgent> filter, Plane3d[] clipPlanes) {
    // GAP #4
    throw new UnsupportedOperationException();
  }

  /**
   * Drops an agent that is done.
   */
  public void remove(OccAgent occ) {
    // GAP #4
    throw new UnsupportedOperationException();
  }
}
