/*
 * Serves as both the goal and its own running instance: begin returns this, so one object serves
 * every agent that runs it. Steering and idle seeking each build a fresh planner aimed at the same
 * target source. Reaching and containment both compare straight-line distance to the target point
 * with the tolerance.
 */
package inferno.data2.ai;

import inferno.data2.TriPoint;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.NavigateMesh;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.locallyquickest.IRouteTarget;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.simple.MoveToGoal;

import java.io.Serializable;

/**
 * Goal of getting within a tolerance of a target point, fixed or moving. The planner reads the
 * target afresh at each plan, so a moving target is followed.
 */
public class PointGoal implements ISeekGoal, IGoalInstance, Serializable {
	private static final long serialVersionUID = 1L;
	private final ITpSource d_target;
	private final double d_tolerance;

	/**
	 * @param target the target point
	 * @param tolerance how near the target counts as reached, in m
	 */
	public PointGoal(ITpSource target, double tolerance) {
		d_target = target;
		// The test is inclusive: at tolerance 0.5, a distance of exactly 0.5 counts as inside.
		d_tolerance = tolerance;
	}

	@Override public boolean isUrgent(KB kb, OccAgent agent) {
		return false;
	}

	@Override public IGoalInstance begin(KB kb, OccAgent agent) {
		return this;
	}

	@Override public TriPoint getSeekPoint(KB kb, OccAgent agent) {
		return d_target.get(kb);
	}

	/** Stands at the point. */
	@Override public ISeekCalc getIdleSeek(KB kb, OccAgent agent) {
		return new Seek(kb, agent, getPathPlanner(agent), true);
	}

	@Override public boolean contains(TriPoint tp) {
		// contains gets only the point, so the target is read with a null KB.
		TriPoint t = d_target.get(null);
		return t != null && t.p.distance(tp.p) <= d_tolerance;
	}

	@Override public ISteeringBehavior getSteeringBehavior(KB kb, OccAgent agent) {
		IPathPlanner pathplan = getPathPlanner(agent);
		// Both branches take a freshly built planner.
		if (kb.getParams().reactive_steering)
			return new NavigateMesh(new Seek(kb, agent, pathplan, false));
		else
			return new MoveToGoal(kb, agent, pathplan);
	}

	@Override public boolean isReached(KB kb, OccAgent agent) {
		// The distance is 3D, so height counts: a target at (0,0,0) and an agent at (0.3,0,0.4)
		// are 0.5 apart.
		TriPoint t = d_target.get(kb);
		return t != null && t.p.distance(agent.getPos()) <= d_tolerance;
	}

	@Override public void doorCrossed(OccAgent agent, DoorQueue queue) { }

	@Override public IProgressNote getProgress(KB kb, OccAgent agent) {
		return GoalUtil.getSeekProgress(kb, agent);
	}

	/**
	 * No per-agent state is held, so there is nothing to release.
	 */
	@Override public void end(KB kb, OccAgent agent) { }

	private IPathPlanner getPathPlanner(OccAgent agent) {
		// Built anew on each call; nothing is cached between calls.
		return new LocallyQuickest(agent, new LocalTimeEstimate.QueueSizes(), new IRouteTarget.Point(d_target));
	}
}
