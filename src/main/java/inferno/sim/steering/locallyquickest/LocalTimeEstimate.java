package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.sim.IDoorFlowrate;
import inferno.sim.KB;

import java.io.Serializable;

/**
 * The strategy a LocallyQuickest planner uses to estimate the local time of each route choice.
 */
public interface LocalTimeEstimate extends Serializable {

	/**
	 * The time, in s, an agent dist m from door will wait there.
	 */
	double getQueueTime(KB kb, ANode door, double dist);

	/**
	 * Ranks routes by door queue sizes: the agents heading for the door ahead of this one, passing
	 * at the door's flow rate.
	 */
	public static class QueueSizes implements LocalTimeEstimate {
		private static final long serialVersionUID = 1L;
		/** Flow through a door without a limit, in persons/(s m): the usual maximum specific flow. */
		private static final double FREE_FLOW = 1.33;

		@Override
		public double getQueueTime(KB kb, ANode door, double dist) {
			int ahead = kb.getPathEstimates().getQueueAhead(door, dist);
			// Nobody ahead means no wait, whatever the door's flow.
			if (ahead == 0) return 0.0;
			IDoorFlowrate flow = door.getFlowrate();
			// A missing or unlimited flow rate falls back to the free-flow rate.
			double rate = flow == null || flow.isUnlimited() ? FREE_FLOW : flow.getRate();
			// A non-positive width counts as 1 m.
			double width = door.getWidth() > 0 ? door.getWidth() : 1.0;
			// For example, 4 agents ahead through a 1.5 m door at 1.33 gives 4 / 1.995, about 2.0
			// s.
			return ahead / (rate * width);
		}
	}
}
