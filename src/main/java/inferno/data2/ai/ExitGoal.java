package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.PathEstimates.Crossing;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.NavigateMesh;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.locallyquickest.IRouteTarget;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.simple.MoveToGoal;

import java.io.Serializable;
import java.util.Collection;

import thunderheadeng.geometry.Inter3D;

/**
 * Goal of leaving through an exit: one of a set of exits, or any exit when the set is null. The
 * planner takes the locally quickest of the allowed exits; the goal is reached once the agent
 * goes out across one of their exit edges.
 */
public class ExitGoal implements ISeekGoal, IGoalInstance, Serializable {
	private static final long serialVersionUID = 1L;
	private final Collection<ANode> d_exits;

	/**
	 * @param exits the allowed exit nodes, or null for the nearest or any exit
	 */
	public ExitGoal(Collection<ANode> exits) {
		d_exits = exits;
	}

	/** The allowed exits, or null for any. */
	public Collection<ANode> getExits() {
		return d_exits;
	}

	@Override public int hashCode() {
		// A sum-based hash, so it agrees with the order-ignoring setsEqual; null exits hash to the
		// bare constant.
		return 40613 + (d_exits == null ? 0 : GoalUtil.setHashCode(d_exits));
	}

	@Override public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof ExitGoal)) return false;
		// Compared as sets, so the same exits in another order, or with repeats, make equal goals.
		return GoalUtil.setsEqual(d_exits, ((ExitGoal)obj).d_exits);
	}

	@Override public boolean isUrgent(KB kb, OccAgent agent) {
		return false;
	}

	@Override public IGoalInstance begin(KB kb, OccAgent agent) {
		// The goal keeps no per-agent state, so it is its own instance for every agent.
		return this;
	}

	/** The middle of the allowed exit edge nearest the agent, or null if there is none. */
	@Override public TriPoint getSeekPoint(KB kb, OccAgent agent) {
		Crossing best = null;
		for (Crossing c : kb.getPathEstimates().getCrossings()) {
			// Only crossings with no node beyond them lead out. Nearest means the straight-line
			// distance to the midpoint, not the path length; on a tie the first crossing is kept.
			if (c.to == null && isAllowed(c.edge)
					&& (best == null || c.mid.distance(agent.getPos()) < best.mid.distance(agent.getPos())))
				best = c;
		}
		return best == null ? null : new TriPoint(best.inner, best.mid);
	}

	/** Keeps heading for the exit. */
	@Override public ISeekCalc getIdleSeek(KB kb, OccAgent agent) {
		return new Seek(kb, agent, getPathPlanner(agent), false);
	}

	/** True if tp lies on an allowed exit edge of its triangle, or in a listed exit node. */
	@Override public boolean contains(TriPoint tp) {
		// Any point in a listed exit node counts, however far it is from an edge; with null exits
		// this test is skipped.
		if (d_exits != null && d_exits.contains(tp.tri.node)) return true;
		for (WingedEdgeUse u : tp.tri.eu) {
			WingedEdge e = u.wedge;
			// 1e-12 is a squared distance, so the point must lie within 1e-6 m of the edge.
			if (isAllowed(e) && Inter3D.distSqToNearestPtOnLineSeg(e.base.n1.p, e.base.n2.p, tp.p) <= 1e-12) return true;
		}
		return false;
	}

	private boolean isAllowed(WingedEdge e) {
		// When a set is given, an exit edge without door data never matches.
		return e.isExit() && (d_exits == null || (e.data != null && d_exits.contains(e.data.node)));
	}

	private IPathPlanner getPathPlanner(OccAgent agent) {
		return new LocallyQuickest(agent, new LocalTimeEstimate.QueueSizes(), new IRouteTarget.Exits(d_exits));
	}

	@Override public ISteeringBehavior getSteeringBehavior(KB kb, OccAgent agent) {
		IPathPlanner pathplan = getPathPlanner(agent);
		if (kb.getParams().reactive_steering)
			return new NavigateMesh(new Seek(kb, agent, pathplan, false));
		else
			return new MoveToGoal(kb, agent, pathplan);
	}

	/** True once the agent has gone out through an exit edge of an allowed exit. */
	@Override public boolean isReached(KB kb, OccAgent agent) {
		// Needs a recorded exit door, so standing in an exit node is not enough here, unlike in
		// contains.
		ANode door = agent.getExitDoor();
		return door != null && (d_exits == null || d_exits.contains(door));
	}

	@Override public void doorCrossed(OccAgent agent, DoorQueue queue) { }

	@Override public IProgressNote getProgress(KB kb, OccAgent agent) {
		return GoalUtil.getSeekProgress(kb, agent);
	}

	@Override public void end(KB kb, OccAgent agent) { }
}
