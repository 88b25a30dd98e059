package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

/**
 * Idle goal: waits until the next multiple of an interval of sim time.
 */
public class WaitIntervalGoal implements IGoal, IIdleGoal, Serializable {
	private static final long serialVersionUID = 1L;
	private final double d_interval;

	/**
	 * @param interval the interval, in s
	 */
	public WaitIntervalGoal(double interval) {
		d_interval = interval;
	}

	/**
	 * Ends at the first multiple of the interval after the start (at once for an interval that is
	 * not positive).
	 */
	@Override public IGoalInstance begin(KB kb, OccAgent agent) {
		double t = kb.getCurrentSimTime();
		// The negated test also sends NaN to the immediate end.
		if (!(d_interval > 0)) return new WaitGoal.Until(t);
		// The 1e-9 absorbs rounding: at 10 s with interval 5 the end is 15 s, so a start exactly
		// on a multiple waits a full interval; 12 s also ends at 15 s.
		return new WaitGoal.Until((Math.floor(t / d_interval + 1e-9) + 1) * d_interval);
	}
}
