package inferno.data2.ai;

import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.inverse.ISeekCalc;

import java.io.Serializable;

/**
 * Goal of getting within a tolerance of a target point, fixed or moving.
 */
public class PointGoal implements ISeekGoal, Serializable {
	private static final long serialVersionUID = 1L;
	private final ITpSource d_target;
	private final double d_tolerance;

	/**
	 * @param target the target point
	 * @param tolerance how near the target counts as reached, in m
	 */
	public PointGoal(ITpSource target, double tolerance) {
		d_target = target;
		d_tolerance = tolerance;
	}

	public ITpSource getTarget() {
		return d_target;
	}

	public double getTolerance() {
		return d_tolerance;
	}

	@Override public boolean isUrgent(KB kb, OccAgent agent) {
		return false;
	}

	@Override public IGoalInstance begin(KB kb, OccAgent agent) {
		// GAP #5
		throw new UnsupportedOperationException();
	}

	@Override public TriPoint getSeekPoint(KB kb, OccAgent agent) {
		// GAP #5
		throw new UnsupportedOperationException();
	}

	@Override public ISeekCalc getIdleSeek(KB kb, OccAgent agent) {
		// GAP #5
		throw new UnsupportedOperationException();
	}

	@Override public boolean contains(TriPoint tp) {
		// GAP #5
		throw new UnsupportedOperationException();
	}
}
