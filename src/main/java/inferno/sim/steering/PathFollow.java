package inferno.sim.steering;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.Vert;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.PathEstimates;
import inferno.sim.path.ExitSeek;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.WaypointSeek;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

/**
 * Follows a planned route, seek point by seek point. The next door edge is seeked through an
 * ExitSeek whose backup is the first corner of the way to it inside the node; a point through a
 * WaypointSeek.
 */
public class PathFollow implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Fixed for the life of this follower; every planPath asks it for a fresh route.
	 */
	private final IPathPlanner d_planner;
	/** The active seek; null before the first plan. */
	private IPathSeek d_seek;
	/** The route points after the seek point, up to the target. */
	private List<Point3d> d_points = Collections.emptyList();
	private ANode d_nextDoor;
	private Point3d d_nextDoorPt;

	public PathFollow(KB kb, OccAgent oa, IPathPlanner pp) {
		d_planner = pp;
	}

	public IPathPlanner getPathPlanner() {
		return d_planner;
	}

	/**
	 * Updates the route and the current seek point for the agent's position.
	 */
	public void planPath(KB kb, OccAgent oa) throws LostException {
		// If plan throws, the fields keep the previous route, because none of them is assigned
		// before this call.
		IPathPlanner.Route r = d_planner.plan(kb, oa);
		TriPoint loc = oa.getLoc();
		Mesh mesh = kb.getMesh();
		double rad = oa.getRadius();
		Predicate<WingedEdge> filter = d_planner.getTransientEdgeFilter(kb, oa);
		PathEstimates pe = kb.getPathEstimates();

		// portals and portalTris run in parallel: portalTris.get(i) is the triangle that portal i
		// leaves.
		List<Point3d[]> portals = new ArrayList<>();
		List<Tri> portalTris = new ArrayList<>();
		for (WingedEdgeUse u : r.chain) {
			portals.add(portal(pe, u, rad));
			portalTris.add(u.tri);
		}
		List<Point3d> points = new ArrayList<>();
		List<TriPoint> corners = new ArrayList<>();
		if (r.edge != null) {
			// The triangle that holds the door edge: the one the last chain use enters, or the
			// agent's own triangle when the chain is empty.
			Tri inner = r.chain.isEmpty() ? loc.tri : other(r.chain.get(r.chain.size() - 1));
			for (WingedEdgeUse u : inner.eu) {
				// Adds the door edge's portal as seen leaving inner, so the funnel ends across the
				// door.
				if (u.wedge == r.edge) portals.add(portal(pe, u, rad));
			}
			portalTris.add(inner);
			Point3d[] door = portals.get(portals.size() - 1);
			Point3d doorMid = new Point3d();
			// The funnel aims at the door middle; the seek itself then picks the point on the
			// edge.
			doorMid.interpolate(door[0], door[1], 0.5);
			funnel(loc.p, portals, portalTris, doorMid, corners);
			// The first bend is the fallback seek point; with no bend, the door middle inside
			// inner is used.
			TriPoint backup = corners.isEmpty() ? new TriPoint(inner, doorMid) : corners.get(0);
			ExitSeek seek = new ExitSeek(mesh, r.edge, backup, rad, filter);
			TriPoint edgePt = seek.updateSeekPt(loc, rad, mesh);
			seek.updateVisibility(loc, rad, mesh);
			// Identity check: when the visibility update has moved the seek off the edge point
			// onto the backup, the later corners and then the edge point follow it in the route.
			if (seek.getSeekPt() != edgePt) {
				for (int i = 1; i < corners.size(); i++) points.add(corners.get(i).p);
				if (!corners.isEmpty()) points.add(edgePt.p);
			}
			// The tail holds the points beyond the door, up to the target.
			points.addAll(r.tail);
			d_seek = seek;
			d_nextDoor = r.door;
			d_nextDoorPt = new Point3d();
			// The middle of the full edge, not of the radius-shrunk portal.
			d_nextDoorPt.interpolate(r.edge.base.n1.p, r.edge.base.n2.p, 0.5);
		} else {
			TriPoint target = r.point;
			// With no target point, the agent seeks a copy of its own position, so it stays where
			// it is.
			if (target == null) target = new TriPoint(loc.tri, new Point3d(loc.p));
			else funnel(loc.p, portals, portalTris, target.p, corners);
			// The first corner becomes the seek point and the rest, then the target, follow it;
			// with no corner the target is the seek point and points stays empty.
			if (!corners.isEmpty()) {
				for (int i = 1; i < corners.size(); i++) points.add(corners.get(i).p);
				points.add(target.p);
			}
			WaypointSeek seek = new WaypointSeek(corners.isEmpty() ? target : corners.get(0), filter);
			seek.updateSeekPt(loc, rad, mesh);
			seek.updateVisibility(loc, rad, mesh);
			d_seek = seek;
			d_nextDoor = null;
			d_nextDoorPt = null;
		}
		// Assigned last, so getRoutePoints never pairs a new seek with the old points.
		d_points = points;
	}

	/**
	 * The current seek point; non-null after planPath.
	 */
	public TriPoint getSeekPt() {
		return d_seek == null ? null : d_seek.getSeekPt();
	}

	/**
	 * Appends the route points ahead of from, up to path distance maxDist.
	 *
	 * @param includeSeekPt the current seek point is appended even when it lies farther than maxDist
	 * @param clip the path is cut at maxDist: the point at that distance ends the list
	 */
	public void getSeekPoints(KB kb, Point3d from, double maxDist, boolean includeSeekPt, boolean clip, List<Point3d> out) {
		List<Point3d> pts = getRoutePoints();
		double left = maxDist;
		Point3d prev = from;
		for (int i = 0; i < pts.size(); i++) {
			Point3d p = pts.get(i);
			double seg = prev.distance(p);
			// The first point is the seek point, so includeSeekPt keeps it even past maxDist. With
			// maxDist 2 and the seek 3 m away it is added, left becomes -1, and the loop ends at
			// the next point.
			if (seg > left && !(i == 0 && includeSeekPt)) {
				// left > 0 skips a zero-length clip point that would repeat prev.
				if (clip && left > 0) {
					Point3d q = new Point3d();
					// For a 4 m segment with 1 m left, q lies a quarter of the way from prev to p.
					q.interpolate(prev, p, left / seg);
					out.add(q);
				}
				return;
			}
			// Copied, so callers cannot move the stored route.
			out.add(new Point3d(p));
			left -= seg;
			prev = p;
		}
	}

	/**
	 * The path length from from through the route to the target; NaN before the first plan.
	 */
	public double getPathLength(Point3d from) {
		// NaN instead of 0, so "no plan yet" can be told apart from "at the target".
		if (d_seek == null) return Double.NaN;
		double len = 0;
		Point3d prev = from;
		for (Point3d p : getRoutePoints()) {
			len += prev.distance(p);
			prev = p;
		}
		return len;
	}

	/** The door the route crosses next, or null. */
	public ANode getNextDoor() {
		return d_nextDoor;
	}

	/** The middle of the edge the route crosses next, or null. */
	public Point3d getNextDoorPoint() {
		return d_nextDoorPt;
	}

	IPathSeek getSeek() {
		return d_seek;
	}

	/** The seek point, then the rest of the route; empty before the first plan. */
	List<Point3d> getRoutePoints() {
		if (d_seek == null) return Collections.emptyList();
		List<Point3d> ret = new ArrayList<>(d_points.size() + 1);
		// The returned points are the route's own objects and are not copies.
		ret.add(d_seek.getSeekPt().p);
		ret.addAll(d_points);
		return ret;
	}

	private static Tri other(WingedEdgeUse u) {
		return u.wedge.t1 == u.tri ? u.wedge.t2 : u.wedge.t1;
	}

	/**
	 * The ends of the edge of u as {left, right} seen when leaving u's triangle across it, each
	 * moved in by the radius where it is the end of a wall (to the middle for a short edge).
	 */
	private static Point3d[] portal(PathEstimates pe, WingedEdgeUse u, double rad) {
		// a is where the use's direction starts and b where it ends; left is b and right is a.
		Vert a = u.forward ? u.wedge.base.n1 : u.wedge.base.n2;
		Vert b = u.forward ? u.wedge.base.n2 : u.wedge.base.n1;
		Point3d left = new Point3d(b.p);
		Point3d right = new Point3d(a.p);
		double len = a.p.distance(b.p);
		// An edge no longer than the agent's width collapses to its middle. With rad 0.3, an edge
		// of 0.5 m becomes one point.
		if (len <= 2 * rad) {
			left.interpolate(a.p, b.p, 0.5);
			right.set(left);
		} else {
			// Only ends that finish a wall are pulled in. With len 2 and rad 0.25, the end moves
			// 0.125 of the way, which is 0.25 m.
			if (pe.isWallVert(b)) left.interpolate(b.p, a.p, rad / len);
			if (pe.isWallVert(a)) right.interpolate(a.p, b.p, rad / len);
		}
		return new Point3d[] { left, right };
	}

	/**
	 * Appends to corners the bends of the shortest path in plan from start through the portals to
	 * end, each on the triangle its portal leaves.
	 */
	private static void funnel(Point3d start, List<Point3d[]> portals, List<Tri> tris, Point3d end, List<TriPoint> corners) {
		List<Point3d[]> p = new ArrayList<>(portals.size() + 2);
		// Start and end become zero-width portals, so the path begins at the agent and ends
		// exactly at end.
		p.add(new Point3d[] { start, start });
		p.addAll(portals);
		p.add(new Point3d[] { end, end });
		Point3d apex = start, left = start, right = start;
		int leftI = 0, rightI = 0;
		for (int i = 1; i < p.size(); i++) {
			Point3d l = p.get(i)[0], r = p.get(i)[1];
			// area2 <= 0 means the new right end does not widen the funnel on the right.
			if (area2(apex, right, r) <= 0) {
				if (same(apex, right) || area2(apex, left, r) >= 0) {
					right = r;
					rightI = i;
				} else {
					// Index leftI - 1 because p has the start portal prepended ahead of tris. A
					// corner equal to the apex is skipped, so no zero-length bend is added.
					if (!same(apex, left)) corners.add(new TriPoint(tris.get(leftI - 1), left));
					apex = right = left;
					// Restarts the scan just after the new apex, since the loop increment follows.
					i = rightI = leftI;
					continue;
				}
			}
			if (area2(apex, left, l) >= 0) {
				if (same(apex, left) || area2(apex, right, l) <= 0) {
					left = l;
					leftI = i;
				} else {
					if (!same(apex, right)) corners.add(new TriPoint(tris.get(rightI - 1), right));
					apex = left = right;
					i = leftI = rightI;
				}
			}
		}
	}

	/** Twice the signed area of a, b, c in plan; negative when c lies left of a to b. */
	private static double area2(Point3d a, Point3d b, Point3d c) {
		return (c.x - a.x) * (b.y - a.y) - (b.x - a.x) * (c.y - a.y);
	}

	private static boolean same(Point3d a, Point3d b) {
		double dx = a.x - b.x, dy = a.y - b.y;
		// The threshold is a squared distance: points within 1e-6 m in plan count as the same.
		return dx * dx + dy * dy < 1e-12;
	}
}
