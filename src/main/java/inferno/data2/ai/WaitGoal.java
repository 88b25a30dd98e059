package inferno.data2.ai;

import inferno.sim.DoorQueue;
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

	@Override public IGoalInstance begin(KB kb, OccAgent agent) {
		// The deadline is fixed at the start: starting at 12 s with a 5 s delay ends at 17 s.
		return new Until(kb.getCurrentSimTime() + d_delay);
	}

	/** Idles until an absolute sim time. */
	static class Until extends AIdleGoalInstance {
		private static final long serialVersionUID = 1L;
		private final double d_tEnd;

		Until(double tEnd) {
			d_tEnd = tEnd;
		}

		@Override public boolean isReached(KB kb, OccAgent agent) {
			// The 1e-9 slack lets a time that falls just short of the end by rounding still count.
			return kb.getCurrentSimTime() >= d_tEnd - 1e-9;
		}

		@Override public void doorCrossed(OccAgent agent, DoorQueue queue) { }
	}
}
