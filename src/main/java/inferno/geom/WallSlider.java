package inferno.geom;

import inferno.data2.WingedEdge;
import inferno.sim.path.PathChange;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Class for "sliding" trajectories along walls.
 */
public class WallSlider implements Serializable {
  static final long serialVersionUID = 1L;
  private final Point3d d_point;
  private final Predicate<PathChange> d_filter;
  private final Collection<WingedEdge> d_slideWalls;
  /** 2D vector pairs, one per wall point. Used to slide a vector along a wall. */
  private final Pair<Vector2d,Vector2d>[] d_vecs;

  public WallSlider(Point3d point, Predicate<PathChange> filter,
      WingedEdge ... slideWalls) {
    this(point, filter, Arrays.asList(slideWalls));
  }

  /**
   * Initialises from a point approaching from and a list of walls to slide.
   *
   * @param point point approaching the walls
   * @param filter Filters out irrelevant edges/walls
   * @param slideWalls walls to slide along
   */
  public WallSlider(Point3d point, Predicate<PathChange> filter,
      Collection<WingedEdge> slideWalls) {
    d_point = point;
    d_filter = filter;
    d_slideWalls = slideWalls;

    // Wall points are keyed with a tolerance of 1e-6 per axis, so walls meeting at nearly the same
    // point share one pair of slide directions.
    Map<Point3d, Pair<Vector2d,Vector2d>> vecs = new TreeMap<>(Point3dComp.INSTANCE);
    Vector2d temp1 = new Vector2d();
    Vector2d temp2 = new Vector2d();
    Vector2d norm = new Vector2d();
    for (WingedEdge we: slideWalls) {
      Pair<Vector3d,Point3d> wallNorm = Util.getWallNorm(we, d_filter, point);
      Vector3d norm3d = wallNorm.v1;
      norm.set(norm3d.x, norm3d.y);
      // Rotates the wall normal by -90 degrees to get a unit tangent; for a normal (0,1) the
      // tangent is (1,0) and its opposite is (-1,0).
      temp1.set(norm.y, -norm.x);
      temp1.normalize();

      temp2.set(-temp1.x, -temp1.y);
      Pair<Vector2d,Vector2d> pair = vecs.get(wallNorm.v2);
      if (pair == null) {
        pair = new Pair<Vector2d,Vector2d>(new Vector2d(temp1), new Vector2d(temp2));
        vecs.put(wallNorm.v2, pair);
      } else {
        // A pair already exists for this point: replace any vector that points
        // against the normal of this wall.
        int nP = 0;
        // A tangent whose dot with this wall's normal is below -1e-6 would slide into this wall,
        // so it is swapped for this wall's tangent pointing the same way.
        if (theUtil.lt0(pair.v1.dot(norm), 1e-6)) {
          pair.v1.set(temp1);
          nP++;
        }
        if (theUtil.lt0(pair.v2.dot(norm), 1e-6)) {
          pair.v2.set(temp2);
          nP++;
        }
      }
    }
    // Pairs come out in the comparator's point order (x, then y, then z), which fixes the order in
    // which slide() applies them.
    d_vecs = theUtil.toArray(vecs.values(), Pair.class);
  }

  /** Returns the edge filter. */
  public Predicate<PathChange> getEdgeFilter() {
    return d_filter;
  }

  /**
   * Returns a copy of wall slider with predicate operating on the walls to slide.
   *
   * @param p2 predicate selecting the walls to keep
   * @return new wall slider
   */
  public WallSlider tweak(Predicate<WingedEdge> p2) {
    // The point and edge filter are kept, so the rebuilt slider differs only in which walls it
    // slides along.
    Collection<WingedEdge> slides = d_slideWalls.stream()
        .filter(p2)
        .collect(Collectors.toList());
    return new WallSlider(d_point, d_filter, slides);
  }

  /**
   * Allocates a fresh result vector on every call; use the three-argument form to reuse one.
   */
  public Vector3d slide(Vector3d vel, boolean bNorm) {
    return slide(vel, bNorm, new Vector3d());
  }

  /**
   * Uses x and y only; z is ignored so height does not affect the sign test.
   */
  private static double dot2d(Tuple3d t1, Tuple3d t2) {
    return (t1.x*t2.x + t1.y*t2.y);
  }

  /**
   * Slides a velocity along the walls.
   *
   * @return slid velocity
   */
  public Vector3d slide(Vector3d vel, boolean bNorm, Vector3d dest) {
    // If no walls to slide along, simply return vel
    if (d_vecs.length == 0) {
      dest.set(vel);
      if (bNorm) {
        // Only the copied result is normalised; vel itself is left unchanged.
        Util.safeNormalize(dest, 1e-9);
      }
      return dest;
    }

    // Slide along this direction
    // We need to calculate the angle
    // and if the angle is greater than the wall, select the edge of the wall instead
    Vector3d curr = vel;
    Vector2d dir = new Vector2d(vel.x, vel.y);
    for (Pair<Vector2d,Vector2d> vecs: d_vecs) {
      Vector2d start = vecs.v1;
      Vector2d end = vecs.v2;
      // The direction counts as inside when it lies between start and end going counter-clockwise,
      // with 1e-6 slack at both edges.
      boolean bIn0 = theUtil.ge0(Util2D.cross(start, dir), 1e-6); // Inside if +ve
      boolean bIn1 = theUtil.ge0(Util2D.cross(dir, end), 1e-6); // Move on ray if +ve
      if (bIn0 && bIn1) {
        // inside corner of facet
        dest.set(curr);
        if (bNorm) Util.safeNormalize(dest, 1e-9);
      } else {
        double dotV0 = dir.dot(start);
        double dotV1 = dir.dot(end);
        // When the direction projects equally onto both tangents, as when it points straight into
        // the corner, the result is zero.
        if (theUtil.eq(dotV0, dotV1, 1e-6)) {
          dest.set(GeomConstants.VEC3D_ZERO);
        } else if (dotV0 >= dotV1) {
          dest.set(start.x, start.y, 0);
          if (!bNorm) {
            // Without bNorm the tangent is scaled by the projection, so speed drops with the
            // angle; a 45-degree approach at speed 1 gives about 0.71.
            dest.scale(dotV0);
          }
        } else {
          dest.set(end.x, end.y, 0);
          if (!bNorm) {
            dest.scale(dotV1);
          }
        }
      }
      // Each pair acts on the result of the pair before it, so every later corner constrains the
      // already slid direction.
      curr = dest;
      dir = new Vector2d(curr.x, curr.y);
    }

    // If less than minimum angle, zero
    if (dot2d(vel, dest) < 0) {
      return new Vector3d(0, 0, 0);
    }

    return dest;
  }

  private static class Point3dComp implements Comparator<Point3d> {
    public static final Point3dComp INSTANCE = new Point3dComp();

    @Override
    public int compare(Point3d p1, Point3d p2) {
      // Comparison with tolerance is not strictly transitive, so points packed more closely than
      // 1e-6 may group depending on insertion order.
      int cmp = theUtil.compare(p1.x, p2.x, 1e-6);
      if (cmp == 0) {
        cmp = theUtil.compare(p1.y, p2.y, 1e-6);
        if (cmp ==0) {
          cmp = theUtil.compare(p1.z, p2.z, 1e-6);
        }
      }
      return cmp;
    }
  }
}
