package inferno.sim.steering;

import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * Plans an agent's route across the nodes.
 */
public interface IPathPlanner extends Serializable {

	/**
	 * The agent crossed door; re-plan if needed.
	 */
	void doorCrossed(double simTime, OccAgent oa, DoorQueue door);

	/**
	 * The edges that may be crossed right now along the planned route. The predicate is
	 * serializable.
	 */
	Predicate<WingedEdge> getTransientEdgeFilter(KB kb, OccAgent oa);
}
