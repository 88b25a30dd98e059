package inferno.geom;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.Vert;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Face;

/**
 * The Voronoi density field of a node: each occupant's cell, as a plan polygon at z = 0.
 */
public class VorDensityField implements Serializable {
  private static final long serialVersionUID = 1L;

  /** How the field is drawn. */
  public static enum Interpolation {
    /** Each cell in one colour. */
    FLAT,
    /** Interpolated between the occupants. */
    LINEAR
  }

  public static final VorDensityField.Interpolation DEF_INTERP = Interpolation.FLAT;

  /** The plane of the cells. */
  private static final Plane3d Z_PLANE = new Plane3d(new Vector3d(0, 0, 1), new Point3d());

  /** Each occupant in the node, mapped to its Voronoi cell. */
  public final Map<OccAgent, Face> d_occAreas = new HashMap<>();

  /**
   * Recomputes the cells of the occupants in node (agents not done whose current node it is): each
   * cell is the part of the plan bounds of the node's triangles nearer to its occupant than to any
   * other, at z = 0.
   */
  public void update(KB kb, ANode node) {
    d_occAreas.clear();
    // Without triangles the bounds would stay infinite, so the node gets no cells at all.
    if (node.getMesh().isEmpty()) return;
    double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
    double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
    for (Tri t : node.getMesh()) {
      for (Vert v : t.v) {
        minX = Math.min(minX, v.p.x);
        minY = Math.min(minY, v.p.y);
        maxX = Math.max(maxX, v.p.x);
        maxY = Math.max(maxY, v.p.y);
      }
    }
    // Occupants are gathered first because each cell is clipped against every other occupant of
    // the node.
    List<OccAgent> occs = new ArrayList<>();
    for (OccAgent a : kb.getAgents()) {
      if (!a.isDone() && a.getOcc().curNode == node) occs.add(a);
    }
    for (OccAgent a : occs) {
      // Each cell starts as the plan rectangle around all the node's triangles, corners in
      // counter-clockwise order.
      List<Point3d> cell = new ArrayList<>(Arrays.asList(new Point3d(minX, minY, 0), new Point3d(maxX, minY, 0),
          new Point3d(maxX, maxY, 0), new Point3d(minX, maxY, 0)));
      Point3d p = a.getPos();
      for (OccAgent b : occs) {
        Point3d q = b.getPos();
        // A coincident occupant is skipped because two equal points give a zero normal and no
        // bisector, so such occupants keep overlapping cells.
        if (b == a || (p.x == q.x && p.y == q.y)) continue;
        // The normal points from p to q through their midpoint, so the side nearer p is kept; p =
        // (0,0) and q = (2,0) keep x <= 1.
        cell = clip(cell, q.x - p.x, q.y - p.y, 0.5 * (p.x + q.x), 0.5 * (p.y + q.y));
      }
      // An occupant whose cell clips down to fewer than three points gets no entry in the map.
      if (cell.size() >= 3) {
        d_occAreas.put(a, new Face(Z_PLANE, cell.toArray(new Point3d[0])));
      }
    }
  }

  /** The part of the polygon where (x - mx, y - my) . (nx, ny) <= 0 (Sutherland-Hodgman). */
  private static List<Point3d> clip(List<Point3d> poly, double nx, double ny, double mx, double my) {
    List<Point3d> out = new ArrayList<>();
    for (int i = 0; i < poly.size(); i++) {
      Point3d a = poly.get(i);
      Point3d b = poly.get((i + 1) % poly.size());
      double da = (a.x - mx) * nx + (a.y - my) * ny;
      double db = (b.x - mx) * nx + (b.y - my) * ny;
      // Vertices on the line (da == 0) are kept, and no crossing point is added for them, so they
      // are not doubled.
      if (da <= 0) out.add(a);
      if ((da < 0 && db > 0) || (da > 0 && db < 0)) {
        Point3d x = new Point3d();
        // The fraction of the way from a to b where the sign changes; da = -1 and db = 3 give
        // 0.25.
        x.interpolate(a, b, da / (da - db));
        out.add(x);
      }
    }
    return out;
  }
}
