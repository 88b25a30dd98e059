package inferno.sim.steering.locallyquickest;

import java.io.Serializable;

/**
 * The strategy a LocallyQuickest planner uses to estimate the local time of each route choice.
 */
public interface LocalTimeEstimate extends Serializable {

	/**
	 * Ranks routes by door queue sizes.
	 */
	public static class QueueSizes implements LocalTimeEstimate {
		private static final long serialVersionUID = 1L;

		public QueueSizes() {
		}
	}
}
