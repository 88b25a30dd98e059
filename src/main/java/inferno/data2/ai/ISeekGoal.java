package inferno.data2.ai;

import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.inverse.ISeekCalc;

/**
 * A goal that takes the agent somewhere.
 */
public interface ISeekGoal extends IGoal {
	/** True if reaching the goal is urgent. */
	boolean isUrgent(KB kb, OccAgent agent);

	/** A point to head for, or null. */
	TriPoint getSeekPoint(KB kb, OccAgent agent);

	/** The seek strategy for an agent idling at or in this goal. */
	ISeekCalc getIdleSeek(KB kb, OccAgent agent);

	/** True if the point lies in the goal region. */
	boolean contains(TriPoint tp);
}
