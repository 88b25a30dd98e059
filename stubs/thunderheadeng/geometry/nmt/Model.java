// Stand-in for the face model, written from its callers in this project.
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;

/**
 * A set of planar faces. A face added over a coplanar face already in the model also adds their
 * overlap, tagged with the tags of both. The overlap is cut by Sutherland-Hodgman clipping against
 * the face already in the model, so that face must be convex.
 */
public class Model {
  private static final double AREA_EPS = 1e-12;
  private static final double PLANE_EPS = 1e-6;

  private final List<Face> d_faces = new ArrayList<>();

  public Model() {
  }

  /** Adds the polygon loop, in the given plane, tagged groupId. */
  public void addPolygonFace(int groupId, Plane3d plane, Point3d[] loop) {
    add(new Face(plane, loop, groupId));
  }

  /** Adds a copy of f tagged with groupIds. */
  public void addFace(Face f, int[] groupIds) {
    add(new Face(f.getPlane(), f.loop(), groupIds));
  }

  /** The faces that pass the filter, in a new collection. */
  public Collection<Face> getFaces(Predicate<Face> filter) {
    List<Face> r = new ArrayList<>();
    for (Face f: d_faces) {
      if (filter.test(f)) r.add(f);
    }
    return r;
  }

  private void add(Face f) {
    List<Face> overlaps = new ArrayList<>();
    for (Face o: d_faces) {
      if (!coplanar(o.getPlane(), f.getPlane())) continue;
      Point3d[] inter = clip(f.loop(), o.loop());
      if (Face.area(inter) > AREA_EPS) {
        int[] tags = IntStream.concat(IntStream.of(o.groups()), IntStream.of(f.groups())).toArray();
        overlaps.add(new Face(o.getPlane(), inter, tags));
      }
    }
    d_faces.add(f);
    d_faces.addAll(overlaps);
  }

  private static boolean coplanar(Plane3d a, Plane3d b) {
    double c = a.n.dot(b.n);
    return Math.abs(Math.abs(c) - 1) <= 1e-9 && Math.abs(a.d - Math.signum(c) * b.d) <= PLANE_EPS;
  }

  /** subject ∩ clip, for a convex clip polygon. */
  private static Point3d[] clip(Point3d[] subject, Point3d[] clip) {
    Vector3d n = Face.newell(clip);
    Vector3d e = new Vector3d();
    Vector3d m = new Vector3d();
    Point3d[] cur = subject;
    for (int i = 0; i < clip.length; i++) {
      Point3d c = clip[i];
      e.sub(clip[(i + 1) % clip.length], c);
      m.cross(n, e); // points into the clip polygon
      cur = halfSpace(cur, m, c);
    }
    return cur;
  }

  /** Sutherland-Hodgman step: the part of poly where m·(p − c) ≥ 0. */
  private static Point3d[] halfSpace(Point3d[] poly, Vector3d m, Point3d c) {
    List<Point3d> r = new ArrayList<>();
    int k = poly.length;
    for (int i = 0; i < k; i++) {
      Point3d prev = poly[(i + k - 1) % k];
      Point3d cur = poly[i];
      double dp = m.x * (prev.x - c.x) + m.y * (prev.y - c.y) + m.z * (prev.z - c.z);
      double dc = m.x * (cur.x - c.x) + m.y * (cur.y - c.y) + m.z * (cur.z - c.z);
      if ((dp < 0) != (dc < 0)) {
        Point3d x = new Point3d();
        x.interpolate(prev, cur, dp / (dp - dc));
        r.add(x);
      }
      if (dc >= 0) r.add(new Point3d(cur));
    }
    return r.toArray(new Point3d[0]);
  }
}
