package inferno.sim.steering.simple;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.util.function.Predicate;

/**
 * Simple (non-reactive) steering along the planner's route, at the speed the density and terrain
 * allow.
 */
public class MoveToGoal implements ISteeringBehavior {
	private static final long serialVersionUID = 1L;

	private final PathFollow d_pathFollow;

	public MoveToGoal(KB kb, OccAgent agent, IPathPlanner planner) {
		d_pathFollow = new PathFollow(kb, agent, planner);
	}

	@Override
	public void doorCrossed(double currTime, OccAgent oa, DoorQueue door) {
		d_pathFollow.getPathPlanner().doorCrossed(currTime, oa, door);
	}

	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException {
		// GAP #6
		throw new UnsupportedOperationException();
	}

	@Override
	public PathFollow getPathFollow(OccAgent oa) {
		return d_pathFollow;
	}

	@Override
	public Steer steer(KB kb, OccAgent oa, SeekCurve seekCurve, Predicate<OccAgent> avoidOccFilter) {
		// GAP #6
		throw new UnsupportedOperationException();
	}
}
