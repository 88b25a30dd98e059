package inferno.data2;

import inferno.sim.path.PathChange;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/**
 * The navigation mesh: triangles, vertices and winged edges, with the geometric queries of the
 * steering code. Built by {@link MeshBuilder}.
 * <p>
 * Edge filters accept the edges that may be crossed; real boundary edges and rejected edges both
 * obstruct.
 */
public class Mesh implements Serializable {
	private static final long serialVersionUID = 1L;

	/** A wall near a point, with its distance. */
	public static class BoundaryDist {
		public final WingedEdge edge;
		public final double dist;

		public BoundaryDist(WingedEdge edge, double dist) {
			this.edge = edge;
			this.dist = dist;
		}
	}

	/** First contact of a moving disc. */
	public static class SphereTrace {
		/** Hit parameter along the direction; the distance is {@code t·|dir|}. */
		public final double t;
		/** The edge hit, or null. */
		public final WingedEdge boundary;
		/** Disc centre at contact. */
		public final TriPoint loc;

		public SphereTrace(double t, WingedEdge boundary, TriPoint loc) {
			this.t = t;
			this.boundary = boundary;
			this.loc = loc;
		}
	}

	/** Slack for "on an edge" and "touching", in m. */
	private static final double EPS = 1e-6;

	private final Tri[] d_tris;
	private final Vert[] d_verts;
	private final WingedEdge[] d_edges;

	public Mesh(Tri[] tris, Vert[] verts, WingedEdge[] edges) {
		d_tris = tris;
		d_verts = verts;
		d_edges = edges;
	}

	/** Every triangle; index i is the triangle's index. */
	public Tri[] getTris() {
		return d_tris;
	}

	public Vert[] getVerts() {
		return d_verts;
	}

	public WingedEdge[] getEdges() {
		return d_edges;
	}

	/**
	 * The triangle that contains p in plan, or null when p is off the mesh. Where floors overlap,
	 * the one whose plane is nearest p.z. A scan of every triangle: it is only asked when the
	 * input is read and when an agent is placed.
	 */
	public Tri getTri(Point3d p) {
		Tri best = null;
		double bestDz = Double.POSITIVE_INFINITY;
		for (Tri t : d_tris) {
			// A triangle with n.z = 0 gives an infinite or NaN dz and is never picked.
			double dz = Math.abs(zAt(t, p.x, p.y) - p.z);
			// Uses a strict <, so on equal dz the triangle listed first wins. contains2d runs only
			// for candidates that are closer.
			if (dz < bestDz && contains2d(t, p.x, p.y)) {
				best = t;
				bestDz = dz;
			}
		}
		return best;
	}

	/** The triangles whose bounds meet the test region. */
	public List<Tri> findTris(ITest test) {
		List<Tri> ret = new ArrayList<>();
		for (Tri t : d_tris) {
			Point3d lo = new Point3d(t.v[0].p), hi = new Point3d(t.v[0].p);
			for (Vert v : t.v) {
				lo.set(Math.min(lo.x, v.p.x), Math.min(lo.y, v.p.y), Math.min(lo.z, v.p.z));
				hi.set(Math.max(hi.x, v.p.x), Math.max(hi.y, v.p.y), Math.max(hi.z, v.p.z));
			}
			// Compares the triangle's 3D bounding box, not the triangle, so a triangle outside the
			// region can still be returned.
			if (test.test(new AABox(lo, hi)) != Containment.OUTSIDE) ret.add(t);
		}
		return ret;
	}

	/**
	 * The walls (real boundaries and edges the filter rejects) within radius of loc, searched from
	 * tri across the edges the filter accepts. The node is not needed: the search spreads into
	 * every node within reach.
	 */
	public Collection<Mesh.BoundaryDist> getCloseBoundaries(Tri tri, Point3d loc, ANode node, double radius,
			Predicate<PathChange> filter) {
		List<BoundaryDist> ret = new ArrayList<>();
		for (WingedEdge w : wallsNear(tri, loc, loc, radius, edgeFilter(filter)))
			ret.add(new BoundaryDist(w, segDist2d(w.base.n1.p, w.base.n2.p, loc, loc)));
		return ret;
	}

	/**
	 * Sweeps a disc from start along dir; returns the first contact with a wall or a rejected edge,
	 * or null when nothing is hit within maxDist. A wall the disc already touches counts only if
	 * dir moves towards it.
	 */
	public Mesh.SphereTrace traceMovingSphere(TriPoint start, double radius, Vector3d dir, Predicate<PathChange> filter,
			double maxDist) {
		Point3d p = start.p;
		// A direction with no horizontal part returns here, before the division by its length
		// below.
		if (Math.hypot(dir.x, dir.y) <= EPS * EPS) return null;
		// t is measured in units of dir: maxDist 2 with dir (0.5, 0, 0) gives tBest 4, which ends
		// 2 m away.
		double tBest = maxDist / dir.length();
		Point3d end = new Point3d(p.x + tBest * dir.x, p.y + tBest * dir.y, p.z + tBest * dir.z);
		WingedEdge hit = null;
		for (WingedEdge w : wallsNear(start.tri, p, end, radius, edgeFilter(filter))) {
			double t = sweep(p, dir, radius, w.base.n1.p, w.base.n2.p);
			// Uses <=, so among walls hit at the same t the last one found wins.
			if (t <= tBest) {
				tBest = t;
				hit = w;
			}
		}
		if (hit == null) return null;
		Point3d c = new Point3d(p.x + tBest * dir.x, p.y + tBest * dir.y, p.z + tBest * dir.z);
		// The null filter lets this walk cross walls to reach the contact point. At the mesh
		// border it keeps the last triangle.
		return new SphereTrace(tBest, hit, new TriPoint(walk(start.tri, p, c, null), c));
	}

	/**
	 * True when a disc of radius moving straight from one point to the other would touch a wall or
	 * cross an edge the filter rejects. A wall the disc already touches at from counts only if the
	 * path comes closer to it.
	 */
	public boolean isPathObstructed(TriPoint from, TriPoint to, double radius, Predicate<WingedEdge> filter) {
		// Only the centre line is walked here; the radius is checked against nearby walls after
		// this.
		if (walk(from.tri, from.p, to.p, filter) == null) return true;
		if (radius <= 0) return false;
		for (WingedEdge w : wallsNear(from.tri, from.p, to.p, radius, filter)) {
			Point3d a = w.base.n1.p, b = w.base.n2.p;
			// The limit is the smaller of radius and the starting distance. With radius 0.3 and a
			// wall 0.2 away at from, a path that stays 0.2 away passes, and one that comes to 0.1
			// is blocked.
			if (segDist2d(a, b, from.p, to.p) < Math.min(radius, segDist2d(a, b, from.p, from.p)) - EPS) return true;
		}
		return false;
	}

	/**
	 * The point on edge nearest nearPt where a disc of radius fits: at least radius from the
	 * edge's ends and from the walls near the edge (the nearest such point of 33 along the edge),
	 * or the midpoint of an edge shorter than 2·radius. Never null.
	 */
	public TriPoint getUnobstructedPointOnEdge(double radius, TriPoint nearPt, WingedEdge edge) {
		Point3d a = edge.base.n1.p, b = edge.base.n2.p;
		double len = Math.hypot(b.x - a.x, b.y - a.y);
		// Prefers nearPt's triangle if it is on this edge, otherwise t1, otherwise t2.
		Tri tri = edge.t1 == nearPt.tri || edge.t2 == nearPt.tri ? nearPt.tri : edge.t1 != null ? edge.t1 : edge.t2;
		double s = len / 2;
		if (len > 2 * radius) {
			// Clamps the projection into [radius, len - radius]. With len 2, radius 0.4 and a
			// projection at 0.1, s becomes 0.4.
			s = Math.min(Math.max(len * Inter2D.nearestTOnLineSeg(nearPt.p.x, nearPt.p.y, a.x, a.y, b.x, b.y), radius),
					len - radius);
			Set<WingedEdge> walls = wallsNear(tri, a, b, radius, e -> true);
			// Every point on the edge is at distance 0 from it, so it must not count as a wall.
			walls.remove(edge);
			if (!clear(walls, a, b, s / len, radius)) {
				double best = s, bestD = Double.POSITIVE_INFINITY;
				// 33 samples spaced (len - 2·radius)/32 apart. If none is clear, s stays at the
				// clamped projection.
				for (int i = 0; i <= 32; i++) {
					double c = radius + (len - 2 * radius) * i / 32;
					if (Math.abs(c - s) < bestD && clear(walls, a, b, c / len, radius)) {
						best = c;
						bestD = Math.abs(c - s);
					}
				}
				s = best;
			}
		}
		return new TriPoint(tri, Util3D.linesegPoint(a, b, s / len));
	}

	/**
	 * Shrinks the internal edges used for path planning: each end of an edge between two triangles
	 * that lies on a wall moves inwards by maxTrimError, at most to the edge's middle. The result
	 * is {@link WingedEdge#trim1}/{@link WingedEdge#trim2}.
	 */
	public void trim(double maxTrimError) {
		Set<Vert> wallVerts = new HashSet<>();
		for (WingedEdge e : d_edges)
			if (e.isBoundary()) {
				wallVerts.add(e.base.n1);
				wallVerts.add(e.base.n2);
			}
		for (WingedEdge e : d_edges) {
			// Only non-boundary edges with a triangle on each side get trim points.
			if (e.isBoundary() || e.t1 == null || e.t2 == null) continue;
			Point3d a = e.base.n1.p, b = e.base.n2.p;
			// Capped at 0.5 so the two trimmed ends never cross. With maxTrimError 0.2, a 1 m edge
			// loses 0.2 m at each wall end, and a 0.3 m edge shrinks to its midpoint.
			double f = Math.min(0.5, maxTrimError / a.distance(b));
			e.trim1 = wallVerts.contains(e.base.n1) ? Util3D.linesegPoint(a, b, f) : a;
			e.trim2 = wallVerts.contains(e.base.n2) ? Util3D.linesegPoint(a, b, 1 - f) : b;
		}
	}

	//--------------------------------------------------------------------------------------------

	/** A wall for whatever comes from tri: a boundary, a rejected edge, or an edge into a blocked triangle. */
	private static boolean isWall(WingedEdge e, Tri from, Predicate<WingedEdge> filter) {
		Tri to = e.t1 == from ? e.t2 : e.t1;
		// A blocked triangle is a wall only when entered from an unblocked one, so an agent inside
		// a blockage can still leave.
		return e.isBoundary() || !filter.test(e) || (to != null && to.blocked && !from.blocked);
	}

	private static Predicate<WingedEdge> edgeFilter(Predicate<PathChange> filter) {
		return e -> filter.test(new PathChange(e));
	}

	/**
	 * Walks from tri, which holds p, along p-q in plan. Returns the triangle holding q, or null when
	 * the walk crosses a wall or leaves the mesh. With a null filter walls are crossed, and the walk
	 * stops in the last triangle at the mesh border.
	 */
	private Tri walk(Tri tri, Point3d p, Point3d q, Predicate<WingedEdge> filter) {
		double dx = q.x - p.x, dy = q.y - p.y;
		WingedEdge last = null;
		// The guard stops a walk that never settles. When it runs out, the current triangle is
		// returned rather than null.
		for (int guard = 0; guard <= 2 * d_tris.length; guard++) {
			double tExit = 1;
			WingedEdge exit = null;
			for (WingedEdgeUse u : tri.eu) {
				Point3d a = (u.forward ? u.wedge.base.n1 : u.wedge.base.n2).p;
				Vector3d e = u.edgeDir();
				double dn = dx * e.y - dy * e.x;
				// Only edges the segment heads out through (dn > 0) can be the exit. The edge just
				// crossed is skipped so the walk cannot step back.
				if (u.wedge == last || dn <= 0) continue;
				double t = ((a.x - p.x) * e.y - (a.y - p.y) * e.x) / dn;
				// tExit starts at 1, so an exit at or past q means q lies in this triangle.
				if (t < tExit) {
					tExit = t;
					exit = u.wedge;
				}
			}
			if (exit == null) return tri;
			Tri next = exit.t1 == tri ? exit.t2 : exit.t1;
			if (filter == null && next == null) return tri;
			if (next == null || (filter != null && isWall(exit, tri, filter))) return null;
			last = exit;
			tri = next;
		}
		return tri;
	}

	/**
	 * The walls within reach of segment p-q in plan, found by spreading from tri across the
	 * crossable edges within reach.
	 */
	private static Set<WingedEdge> wallsNear(Tri tri, Point3d p, Point3d q, double reach, Predicate<WingedEdge> filter) {
		Set<WingedEdge> walls = new LinkedHashSet<>();
		Set<Tri> seen = new HashSet<>();
		Deque<Tri> todo = new ArrayDeque<>();
		seen.add(tri);
		todo.add(tri);
		while (!todo.isEmpty()) {
			Tri t = todo.poll();
			for (WingedEdgeUse u : t.eu) {
				WingedEdge e = u.wedge;
				// Edges out of reach are neither listed as walls nor crossed, which keeps the
				// search local.
				if (segDist2d(e.base.n1.p, e.base.n2.p, p, q) > reach + EPS) continue;
				Tri next = e.t1 == t ? e.t2 : e.t1;
				// A wall is recorded and not crossed, so the spread stops at rejected edges and
				// blocked triangles.
				if (isWall(e, t, filter))
					walls.add(e);
				else if (next != null && seen.add(next))
					todo.add(next);
			}
		}
		return walls;
	}

	/** True if the point at parameter f of a-b is at least radius from every wall, in plan. */
	private static boolean clear(Collection<WingedEdge> walls, Point3d a, Point3d b, double f, double radius) {
		Point3d c = Util3D.linesegPoint(a, b, f);
		for (WingedEdge w : walls)
			if (segDist2d(w.base.n1.p, w.base.n2.p, c, c) < radius - EPS) return false;
		return true;
	}

	/**
	 * The earliest t ≥ 0 at which a disc of radius r at p + t·dir touches segment a-b in plan; 0
	 * if it touches at p and dir moves towards the segment; +∞ if never.
	 */
	private static double sweep(Point3d p, Vector3d dir, double r, Point3d a, Point3d b) {
		double d0 = segDist2d(a, b, p, p);
		// Already touching: only the direction relative to the nearest point matters. A centre
		// exactly on the segment gives a zero normal and so +∞.
		if (d0 <= r) {
			double f = Inter2D.nearestTOnLineSeg(p.x, p.y, a.x, a.y, b.x, b.y);
			double nx = p.x - (a.x + f * (b.x - a.x)), ny = p.y - (a.y + f * (b.y - a.y));
			return nx * dir.x + ny * dir.y < 0 ? 0 : Double.POSITIVE_INFINITY;
		}
		double best = Double.POSITIVE_INFINITY;
		for (Point3d c : new Point3d[] { a, b }) {
			double[] ts = Inter2D.lineCircleIsect(p.x, p.y, dir.x, dir.y, c.x, c.y, r, 0);
			if (ts != null && ts[0] >= 0) best = Math.min(best, ts[0]);
		}
		double ex = b.x - a.x, ey = b.y - a.y, len = Math.hypot(ex, ey);
		// h is the signed distance to the segment's line, flipped so the normal points from the
		// segment towards p.
		double nx = -ey / len, ny = ex / len, h = nx * (p.x - a.x) + ny * (p.y - a.y);
		if (h < 0) {
			nx = -nx;
			ny = -ny;
			h = -h;
		}
		double hd = nx * dir.x + ny * dir.y;
		// Only for an approach from beyond r. With h 1, r 0.25 and hd -0.5, contact is at t 1.5. A
		// foot outside the segment is left to the end-cap tests.
		if (hd < 0 && h > r) {
			double t = (r - h) / hd;
			double f = ((p.x + t * dir.x - a.x) * ex + (p.y + t * dir.y - a.y) * ey) / (len * len);
			if (f >= 0 && f <= 1) best = Math.min(best, t);
		}
		return best;
	}

	/** The distance in plan between segments a-b and p-q. */
	private static double segDist2d(Point3d a, Point3d b, Point3d p, Point3d q) {
		double o1 = orient(a, b, p), o2 = orient(a, b, q), o3 = orient(p, q, a), o4 = orient(p, q, b);
		// Only a strict crossing returns 0 here. A touch or collinear overlap falls through, and
		// an endpoint distance is then 0.
		if (o1 * o2 < 0 && o3 * o4 < 0) return 0;
		return Math.sqrt(Math.min(Math.min(Inter2D.distSqToNearestPtOnLineSeg(a.x, a.y, b.x, b.y, p.x, p.y),
				Inter2D.distSqToNearestPtOnLineSeg(a.x, a.y, b.x, b.y, q.x, q.y)),
				Math.min(Inter2D.distSqToNearestPtOnLineSeg(p.x, p.y, q.x, q.y, a.x, a.y),
						Inter2D.distSqToNearestPtOnLineSeg(p.x, p.y, q.x, q.y, b.x, b.y))));
	}

	private static double orient(Point3d a, Point3d b, Point3d c) {
		return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
	}

	private static boolean contains2d(Tri t, double x, double y) {
		for (int i = 0; i < 3; i++) {
			Point3d a = t.v[i].p, b = t.v[(i + 1) % 3].p;
			// The tolerance is scaled by edge length so that EPS is a distance. A point on a
			// shared edge lies in both triangles. This relies on the builder's counter-clockwise
			// order.
			if ((b.x - a.x) * (y - a.y) - (b.y - a.y) * (x - a.x) < -EPS * Math.hypot(b.x - a.x, b.y - a.y)) return false;
		}
		return true;
	}

	/** The z of t's plane above (x, y). */
	public static double zAt(Tri t, double x, double y) {
		// Solves n·p + d = 0 for z; a plane with n.z = 0 divides by zero.
		return -(t.plane.n.x * x + t.plane.n.y * y + t.plane.d) / t.plane.n.z;
	}
}
