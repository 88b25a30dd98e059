package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

/**
 * Idle goal: waits a number of seconds of sim time from its start.
 */
public class WaitGoal implements IGoal, IIdleGoal, Serializable {
	private static final long serialVersionUID = 1L;
	private final double d_delay;

	/**
	 * @param delay the wait, in s
	 */
	public WaitGoal(double delay) {
		d_delay = delay;
	}

	public double getDelay() {
		return d_delay;
	}

	@Override public IGoalInstance begin(KB kb, OccAgent agent) {
		// GAP #5
		throw new UnsupportedOperationException();
	}
}
