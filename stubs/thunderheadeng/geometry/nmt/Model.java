// Stand-in for the face model, written from its callers in this project.
package thunderheadeng.geometry.nmt;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;

/**
 * A set of planar faces. Overlapping coplanar faces are split when added, so that the part inside
 * both carries the tags of both; the faces in the model never overlap. The pieces are cut by
 * Sutherland-Hodgman clipping, so of two overlapping faces the clipping one must be convex; convex
 * input faces (as used here) always give convex pieces.
 */
public class Model {
  private static final double AREA_EPS = 1e-12;
  private static final double PLANE_EPS = 1e-6;

  private List<Face> d_faces = new ArrayList<>();

  public Model() {
  }

  /** Adds the polygon loop, in the given plane, tagged groupId. */
  public Face addPolygonFace(int groupId, Plane3d plane, Point3d[] loop) {
    Face f = new Face(plane, loop, groupId);
    add(f);
    return f;
  }

  /** Adds a copy of f tagged with groupIds. */
  public Face addFace(Face f, int[] groupIds) {
    Face c = new Face(f.getPlane(), f.loop(), groupIds);
    add(c);
    return c;
  }

  /** The faces that pass the filter, in a new collection. */
  public Collection<Face> getFaces(Predicate<Face> filter) {
    List<Face> r = new ArrayList<>();
    for (Face f: d_faces) {
      if (filter.test(f)) r.add(f);
    }
    return r;
  }

  private void add(Face nf) {
    List<Face> rest = new ArrayList<>();
    rest.add(nf);
    List<Face> out = new ArrayList<>();
    Deque<Face> todo = new ArrayDeque<>(d_faces);
    while (!todo.isEmpty()) {
      Face p = todo.poll();
      boolean split = false;
      for (int i = 0; i < rest.size() && !split; i++) {
        Face r = rest.get(i);
        if (!coplanar(p.getPlane(), r.getPlane()) || !p.getBounds().intersects(r.getBounds())) continue;
        List<Point3d[]> rOut = new ArrayList<>();
        Point3d[] inter = cut(r.loop(), p.loop(), rOut);
        if (Face.area(inter) <= AREA_EPS) continue;
        List<Point3d[]> pOut = new ArrayList<>();
        cut(p.loop(), r.loop(), pOut);
        int[] tags = IntStream.concat(IntStream.of(p.groups()), IntStream.of(r.groups())).toArray();
        out.add(new Face(p.getPlane(), inter, tags));
        rest.remove(i);
        for (Point3d[] l: rOut) rest.add(new Face(r.getPlane(), l, r.groups()));
        for (Point3d[] l: pOut) todo.add(new Face(p.getPlane(), l, p.groups()));
        split = true;
      }
      if (!split) out.add(p);
    }
    out.addAll(rest);
    d_faces = out;
  }

  private static boolean coplanar(Plane3d a, Plane3d b) {
    double c = a.n.dot(b.n);
    return Math.abs(Math.abs(c) - 1) <= 1e-9 && Math.abs(a.d - Math.signum(c) * b.d) <= PLANE_EPS;
  }

  /**
   * Splits subject by the convex polygon clip: returns subject ∩ clip, and adds the pieces of
   * subject − clip (disjoint, one per clip edge) to outside.
   */
  private static Point3d[] cut(Point3d[] subject, Point3d[] clip, List<Point3d[]> outside) {
    Vector3d n = Face.newell(clip);
    if (n.lengthSquared() == 0) {
      if (Face.area(subject) > AREA_EPS) outside.add(subject);
      return new Point3d[0];
    }
    if (!isConvex(clip, n)) throw new IllegalArgumentException("overlapping faces: clip face is not convex");
    Point3d[] cur = subject;
    Vector3d e = new Vector3d();
    Vector3d m = new Vector3d();
    for (int i = 0; i < clip.length; i++) {
      Point3d c = clip[i];
      e.sub(clip[(i + 1) % clip.length], c);
      if (e.lengthSquared() == 0) continue;
      m.cross(n, e); // points into the clip polygon
      Point3d[] o = halfSpace(cur, m, c, -1);
      if (Face.area(o) > AREA_EPS) outside.add(o);
      cur = halfSpace(cur, m, c, 1);
    }
    return cur;
  }

  private static boolean isConvex(Point3d[] loop, Vector3d n) {
    Vector3d a = new Vector3d();
    Vector3d b = new Vector3d();
    Vector3d x = new Vector3d();
    int k = loop.length;
    for (int i = 0; i < k; i++) {
      a.sub(loop[(i + 1) % k], loop[i]);
      b.sub(loop[(i + 2) % k], loop[(i + 1) % k]);
      x.cross(a, b);
      if (x.dot(n) < -1e-9 * a.length() * b.length() * n.length()) return false;
    }
    return true;
  }

  /** Sutherland-Hodgman step: the part of poly where sign·m·(p − c) ≥ 0. */
  private static Point3d[] halfSpace(Point3d[] poly, Vector3d m, Point3d c, double sign) {
    List<Point3d> r = new ArrayList<>();
    int k = poly.length;
    for (int i = 0; i < k; i++) {
      Point3d prev = poly[(i + k - 1) % k];
      Point3d cur = poly[i];
      double dp = sign * (m.x * (prev.x - c.x) + m.y * (prev.y - c.y) + m.z * (prev.z - c.z));
      double dc = sign * (m.x * (cur.x - c.x) + m.y * (cur.y - c.y) + m.z * (cur.z - c.z));
      if ((dp < 0) != (dc < 0)) {
        Point3d x = new Point3d();
        x.interpolate(prev, cur, dp / (dp - dc));
        addPoint(r, x);
      }
      if (dc >= 0) addPoint(r, cur);
    }
    if (r.size() > 1 && r.get(0).distanceSquared(r.get(r.size() - 1)) == 0) r.remove(r.size() - 1);
    return r.toArray(new Point3d[0]);
  }

  private static void addPoint(List<Point3d> r, Point3d p) {
    if (r.isEmpty() || r.get(r.size() - 1).distanceSquared(p) != 0) r.add(new Point3d(p));
  }
}
