package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

/**
 * A goal of an occupant's goal list.
 */
public interface IGoal extends Serializable {
	/**
	 * Starts the goal for one agent and returns its running state.
	 */
	IGoalInstance begin(KB kb, OccAgent agent);
}
