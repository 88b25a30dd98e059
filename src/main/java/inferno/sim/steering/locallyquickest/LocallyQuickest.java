package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.PathEstimates;
import inferno.sim.PathEstimates.Crossing;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.LostException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

/**
 * Picks the locally quickest route (door) to the target, from the local time estimate, the path
 * estimates and the occupant's route-choice factors.
 * <p>
 * Each way out of the agent's node is costed, in s, as
 * {@code localTravelTimeFactor·walk + localQueueTimeFactor·queue + tailTimeFactor·tail}, where
 * walk is the time to walk to the edge through the node, queue the estimate's wait at its door
 * and tail the time from the edge to the target along the shortest chain of crossings. Going back
 * into a node already visited adds {@code distTravelledFactor} times the time walked since the
 * planner started, and the way chosen last is multiplied by {@code currDoorFactor}.
 */
public class LocallyQuickest implements IPathPlanner {
	private static final long serialVersionUID = 1L;

	/** Accepts the edges that may be crossed on the way to a target. */
	private static class RouteFilter implements Predicate<WingedEdge>, Serializable {
		private static final long serialVersionUID = 1L;
		private final IRouteTarget d_target;

		RouteFilter(IRouteTarget target) {
			d_target = target;
		}

		@Override
		public boolean test(WingedEdge e) {
			if (e.data != null && e.data.node != null && e.data.node.isClosed()) return false;
			if (e.isExit()) return d_target.acceptsExit(e);
			return isFree(e.t1) && isFree(e.t2);
		}

		private static boolean isFree(Tri t) {
			return t == null || !(t.blocked || (t.node.isDoor() && t.node.isClosed()));
		}
	}

	private final LocalTimeEstimate d_est;
	private final IRouteTarget d_target;
	private final RouteFilter d_filter;
	private final Set<ANode> d_visited = new HashSet<>();
	private double d_startDist = Double.NaN;
	private WingedEdge d_choice;

	/**
	 * @param agent the agent the planner serves; it is passed again to each call
	 */
	public LocallyQuickest(OccAgent agent, LocalTimeEstimate est, IRouteTarget target) {
		d_est = est;
		d_target = target;
		d_filter = new RouteFilter(target);
	}

	@Override
	public Route plan(KB kb, OccAgent oa) throws LostException {
		TriPoint loc = oa.getLoc();
		if (loc == null || loc.tri == null) throw new LostException("agent " + oa.getId() + " is not on the mesh");
		Occupant occ = oa.getOcc();
		ANode node = loc.tri.node;
		// Set once, on the first plan; travelled is measured from here.
		if (Double.isNaN(d_startDist)) d_startDist = occ.totalDistanceMeters;
		// Grows across plans and is never cleared.
		d_visited.add(node);

		Map<Tri, Double> dist = new HashMap<>();
		Map<Tri, WingedEdgeUse> via = new HashMap<>();
		searchNode(kb, loc, dist, via);
		TriPoint point = d_target.getPoint(kb);
		if (d_target.contains(kb, node)) {
			// Inside a target node with no point: an empty route, meaning the agent has arrived.
			if (point == null) return new Route(null, null, Collections.emptyList(), null, Collections.emptyList());
			// The point is reachable within the node, so the route runs straight to its triangle.
			if (dist.containsKey(point.tri))
				return new Route(null, null, chain(via, point.tri), point, Collections.emptyList());
			// The point is cut off inside its node: go round through the other nodes.
		}

		PathEstimates pe = kb.getPathEstimates();
		List<Crossing> all = pe.getCrossings();
		double[] tail = new double[all.size()];
		int[] next = new int[all.size()];
		// tail and next are indexed by Crossing.index, which must equal the crossing's position in
		// getCrossings().
		tailDists(kb, pe, occ.obeyOnewayDoors, point, tail, next);

		double v = OccAgent.getMaxVel(kb, occ);
		double travelled = occ.totalDistanceMeters - d_startDist;
		Crossing best = null;
		double bestCost = Double.POSITIVE_INFINITY;
		for (Crossing c : pe.getCrossingsFrom(node)) {
			Double d = dist.get(c.inner);
			// Skips crossings whose inner triangle cannot be reached inside the node, that lead
			// nowhere near the target, or that are closed to this occupant.
			if (d == null || Double.isInfinite(tail[c.index]) || !c.isOpen(occ.obeyOnewayDoors)) continue;
			// Walk is the in-node distance to the inner triangle, plus the straight line from its
			// centre (or from the agent, in its own triangle) to the crossing middle.
			double walk = d + (c.inner == loc.tri ? loc.p : c.inner.center).distance(c.mid);
			// Distances over v give seconds. With walk 6 m, tail 20 m, v 1.2 m/s and factors of 1:
			// 5 + 16.7 = 21.7 s.
			double cost = occ.localTravelTimeFactor * walk / v + occ.tailTimeFactor * tail[c.index] / v;
			if (c.door != null)
				cost += occ.localQueueTimeFactor * d_est.getQueueTime(kb, c.door, loc.p.distance(c.mid));
			// Going back into a visited node costs more the farther the agent has walked since it
			// started.
			if (c.to != null && d_visited.contains(c.to)) cost += occ.distTravelledFactor * travelled / v;
			// Applied after all other terms, so it scales the whole cost of the last choice; a
			// factor below 1 favours keeping it.
			if (c.edge == d_choice) cost *= occ.currDoorFactor;
			// On a tie, the first crossing found is kept.
			if (best == null || cost < bestCost) {
				best = c;
				bestCost = cost;
			}
		}
		if (best == null) throw new LostException("agent " + oa.getId() + " has no route to its target");
		d_choice = best.edge;
		List<Point3d> pts = new ArrayList<>();
		// Follows next to the end of the chain, collecting the middles of the later crossings.
		for (int i = next[best.index]; i >= 0; i = next[i]) pts.add(all.get(i).mid);
		if (point != null) pts.add(point.p);
		// The point stays null here because the target lies beyond the door.
		return new Route(best.edge, best.door, chain(via, best.inner), null, pts);
	}

	/**
	 * A door was crossed: the last choice no longer applies, so the next plan chooses afresh.
	 */
	@Override
	public void doorCrossed(double simTime, OccAgent oa, DoorQueue door) {
		// Without this, currDoorFactor would keep favouring an edge in a node the agent has
		// already left.
		d_choice = null;
	}

	@Override
	public Predicate<WingedEdge> getTransientEdgeFilter(KB kb, OccAgent oa) {
		return d_filter;
	}

	/**
	 * Walking distances from the agent to the triangles of its node it can reach, and for each
	 * the edge use it is entered by.
	 */
	private void searchNode(KB kb, TriPoint loc, Map<Tri, Double> dist, Map<Tri, WingedEdgeUse> via) {
		Tri[] tris = kb.getMesh().getTris();
		// Dijkstra over triangle centres; entries are {distance, triangle index}.
		PriorityQueue<double[]> q = new PriorityQueue<>((a, b) -> Double.compare(a[0], b[0]));
		dist.put(loc.tri, 0.0);
		q.add(new double[] { 0.0, loc.tri.index });
		while (!q.isEmpty()) {
			double[] top = q.poll();
			Tri t = tris[(int)top[1]];
			// A stale queue entry: a shorter distance to t is already recorded.
			if (top[0] > dist.get(t)) continue;
			Point3d from = t == loc.tri ? loc.p : t.center;
			for (WingedEdgeUse u : t.eu) {
				WingedEdge e = u.wedge;
				Tri o = e.t1 == t ? e.t2 : e.t1;
				// The search stays inside the node; boundary, exit and filtered edges are not
				// crossed.
				if (o == null || o.node != t.node || e.isBoundary() || e.isExit() || !d_filter.test(e)) continue;
				double d = top[0] + from.distance(o.center);
				Double old = dist.get(o);
				if (old == null || d < old) {
					dist.put(o, d);
					via.put(o, u);
					q.add(new double[] { d, o.index });
				}
			}
		}
	}

	/** The edge uses from the agent's triangle to tri, in order. */
	private static List<WingedEdgeUse> chain(Map<Tri, WingedEdgeUse> via, Tri tri) {
		List<WingedEdgeUse> ret = new ArrayList<>();
		// Walks back until it reaches the agent's triangle, which has no via entry because its
		// distance of 0 is never improved.
		for (WingedEdgeUse u = via.get(tri); u != null; u = via.get(u.tri))
			ret.add(u);
		Collections.reverse(ret);
		return ret;
	}

	/**
	 * For every crossing, the distance from it to the target along open crossings, and the
	 * crossing that comes next (-1 at the end).
	 */
	private void tailDists(KB kb, PathEstimates pe, boolean obeyOneway, TriPoint point, double[] tail, int[] next) {
		List<Crossing> all = pe.getCrossings();
		Arrays.fill(tail, Double.POSITIVE_INFINITY);
		Arrays.fill(next, -1);
		PriorityQueue<double[]> q = new PriorityQueue<>((a, b) -> Double.compare(a[0], b[0]));
		for (Crossing c : all) {
			if (!c.isOpen(obeyOneway)) continue;
			// Seeds are the open exits the target accepts and the open crossings into a target
			// node, each starting at its distance to the point (0 without a point).
			if (c.to == null ? d_target.acceptsExit(c.edge) : d_target.contains(kb, c.to)) {
				tail[c.index] = point == null ? 0.0 : c.mid.distance(point.p);
				q.add(new double[] { tail[c.index], c.index });
			}
		}
		while (!q.isEmpty()) {
			double[] top = q.poll();
			Crossing c = all.get((int)top[1]);
			// A stale entry: a shorter tail for this crossing is already recorded.
			if (top[0] > tail[c.index]) continue;
			// Searches backwards: any open crossing into the node that c leaves can reach c, at
			// the middle-to-middle distance.
			for (Crossing b : pe.getCrossingsInto(c.from)) {
				// Skips re-crossing the same edge in the other direction.
				if (b.edge == c.edge || !b.isOpen(obeyOneway)) continue;
				double d = top[0] + b.mid.distance(c.mid);
				if (d < tail[b.index]) {
					tail[b.index] = d;
					next[b.index] = c.index;
					q.add(new double[] { d, b.index });
				}
			}
		}
	}
}
