package inferno.data2.ai;

import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

import java.io.Serializable;

/**
 * The per-agent running state of a goal.
 */
public interface IGoalInstance extends Serializable {
	/** The behaviour that moves the agent towards, or within, the goal. */
	ISteeringBehavior getSteeringBehavior(KB kb, OccAgent agent);

	/** A progress note for the stuck check. */
	IProgressNote getProgress(KB kb, OccAgent agent);

	/** Clean-up when the goal ends or is abandoned. */
	void end(KB kb, OccAgent agent);

	/** True when the goal is done. */
	boolean isReached(KB kb, OccAgent agent);

	/** Tells the instance that the agent crossed a door. */
	void doorCrossed(OccAgent agent, DoorQueue queue);
}
