package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

/**
 * Idle goal: waits until an absolute sim time.
 */
public class WaitTime implements IGoal, IIdleGoal, Serializable {
	private static final long serialVersionUID = 1L;
	private final double d_t;

	/**
	 * @param t the sim time to wait for, in s
	 */
	public WaitTime(double t) {
		d_t = t;
	}

	/** Ends once sim time reaches t; at once if it already has. */
	@Override public IGoalInstance begin(KB kb, OccAgent agent) {
		// The same absolute deadline for every agent; a time already passed ends at the first
		// check.
		return new WaitGoal.Until(d_t);
	}
}
