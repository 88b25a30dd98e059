package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * Inverse-steering state kept in a Steer between updates: the raised-priority window.
 */
public class InvSteerMeta implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The end of the raised-priority window. */
	public final double tRaisedPriorityEnd;
	/** No new raise attempt before this time. */
	public final double tRaisedPriorityBegin;
	/** The occupants this agent has raised priority over. */
	public final Predicate<OccAgent> raisedPriorityFilter;

	public InvSteerMeta(double tRaisedPriorityEnd, double tRaisedPriorityBegin, Predicate<OccAgent> raisedPriorityFilter) {
		this.tRaisedPriorityEnd = tRaisedPriorityEnd;
		this.tRaisedPriorityBegin = tRaisedPriorityBegin;
		this.raisedPriorityFilter = raisedPriorityFilter;
	}

	/**
	 * Worth keeping while either time is still ahead.
	 */
	public boolean isValidMeta(KB kb) {
		double now = kb.getCurrentSimTime();
		// With end 10, begin 12 and now 11, the meta is still kept; once both times have passed it
		// can be dropped.
		return tRaisedPriorityEnd > now || tRaisedPriorityBegin > now;
	}
}
