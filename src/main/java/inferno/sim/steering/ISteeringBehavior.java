package inferno.sim.steering;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * Turns an agent's goal into a velocity, step by step.
 */
public interface ISteeringBehavior extends Serializable {

	/**
	 * Called when the agent crosses door at currTime; a behaviour with no route to re-plan may
	 * ignore it.
	 */
	void doorCrossed(double currTime, OccAgent oa, DoorQueue door);

	/**
	 * @return null for waiting
	 */
	SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException;

	/**
	 * @return null for wander behaviours
	 */
	PathFollow getPathFollow(OccAgent oa);

	/**
	 * @param seekCurve non-null, also for a waiting agent
	 */
	Steer steer(KB kb, OccAgent oa, SeekCurve seekCurve, Predicate<OccAgent> avoidOccFilter);
}
