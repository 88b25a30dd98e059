package inferno.sim.steering.simple;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.util.function.Predicate;

/**
 * Simple (non-reactive) steering: go to the target point and stop there. A null target means
 * stand still.
 */
public class Arrive implements ISteeringBehavior {
	private static final long serialVersionUID = 1L;

	private final ITpSource d_target;

	public Arrive(ITpSource target) {
		d_target = target;
	}

	@Override
	public void doorCrossed(double currTime, OccAgent oa, DoorQueue door) {
		// no route to re-plan
	}

	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException {
		// GAP #6
		throw new UnsupportedOperationException();
	}

	@Override
	public PathFollow getPathFollow(OccAgent oa) {
		return null;
	}

	@Override
	public Steer steer(KB kb, OccAgent oa, SeekCurve seekCurve, Predicate<OccAgent> avoidOccFilter) {
		// GAP #6
		throw new UnsupportedOperationException();
	}
}
