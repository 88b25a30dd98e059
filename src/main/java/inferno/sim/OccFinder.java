package inferno.sim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Plane3d;

/**
 * Spatial search for occupants near a point: a grid of the agents' positions in plan, rebuilt by
 * {@link #update} every step.
 */
public class OccFinder implements Serializable {
  /**
   * Grid keys pack a cell's x and y into one long; see key().
   */
  private static final long serialVersionUID = 1L;
  /** Grid cell size, in m. */
  private static final double CELL = 2.0;

  private final Map<Long, List<OccAgent>> d_grid = new HashMap<>();

  public OccFinder() {
  }

  /**
   * Rebuilds the grid from the agents' current positions; agents that are done are left out.
   */
  public void update(Collection<OccAgent> agents) {
    d_grid.clear();
    for (OccAgent a : agents) {
      if (!a.isDone()) {
        // Each agent goes under the cell of its position at this call, so a later move is not seen
        // until the next update.
        d_grid.computeIfAbsent(key(cell(a.getPos().x), cell(a.getPos().y)), k -> new ArrayList<>()).add(a);
      }
    }
  }

  /**
   * The occupants within radius of center horizontally, whose extent [z, z + height] overlaps
   * [zMin, zMax], accepted by filter and on the inner side (n·p + d ≥ 0) of every clip plane.
   */
  public List<OccAgent> occsNear(Point3d center, double radius, double zMin, double zMax,
      Predicate<OccAgent> filter, Plane3d[] clipPlanes) {
    List<OccAgent> ret = new ArrayList<>();
    int x0 = cell(center.x - radius), x1 = cell(center.x + radius);
    int y0 = cell(center.y - radius), y1 = cell(center.y + radius);
    // Uses doubles so a huge radius cannot overflow int. When the square of cells to scan holds
    // more cells than the grid has filled, walking the filled lists instead gives the same result
    // with fewer lookups.
    if (((double) x1 - x0 + 1) * ((double) y1 - y0 + 1) > d_grid.size()) {
      for (List<OccAgent> l : d_grid.values()) {
        addNear(l, center, radius, zMin, zMax, filter, clipPlanes, ret);
      }
    } else {
      for (int x = x0; x <= x1; x++) {
        for (int y = y0; y <= y1; y++) {
          addNear(d_grid.getOrDefault(key(x, y), List.of()), center, radius, zMin, zMax, filter, clipPlanes, ret);
        }
      }
    }
    return ret;
  }

  private static void addNear(List<OccAgent> occs, Point3d center, double radius, double zMin, double zMax,
      Predicate<OccAgent> filter, Plane3d[] clipPlanes, List<OccAgent> ret) {
    next:
    for (OccAgent a : occs) {
      Point3d p = a.getPos();
      // Distance is horizontal only. The vertical test keeps an agent whose [z, z + height]
      // touches [zMin, zMax], ends included.
      if (Math.hypot(p.x - center.x, p.y - center.y) > radius || p.z > zMax || p.z + a.getOcc().height < zMin
          || !filter.test(a)) {
        continue;
      }
      for (Plane3d pl : clipPlanes) {
        // A point exactly on a plane (value 0) is kept.
        if (pl.n.x * p.x + pl.n.y * p.y + pl.n.z * p.z + pl.d < 0) continue next;
      }
      ret.add(a);
    }
  }

  /**
   * Drops an agent that is done.
   */
  public void remove(OccAgent occ) {
    for (List<OccAgent> l : d_grid.values()) {
      // Scans every cell, because the agent may have moved since update and its position no longer
      // names its cell.
      l.remove(occ);
    }
  }

  private static int cell(double v) {
    // Floor rather than a cast, so negative values round down: -0.5 / 2.0 = -0.25 gives cell -1,
    // not 0.
    return (int) Math.floor(v / CELL);
  }

  private static long key(int x, int y) {
    // x fills the high 32 bits and y the low 32 bits. The mask stops a negative y from
    // sign-extending over x; key(0, -1) is 0x00000000FFFFFFFF.
    return ((long) x << 32) | (y & 0xffffffffL);
  }
}
