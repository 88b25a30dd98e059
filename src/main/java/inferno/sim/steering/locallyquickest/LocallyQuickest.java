package inferno.sim.steering.locallyquickest;

import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;

import java.util.function.Predicate;

/**
 * Picks the locally quickest route (door) to the target, from the local time estimate, the path
 * estimates and the occupant's route-choice factors.
 */
public class LocallyQuickest implements IPathPlanner {
	private static final long serialVersionUID = 1L;

	private final OccAgent d_agent;
	private final LocalTimeEstimate d_est;
	private final RoomTarget d_target;

	public LocallyQuickest(OccAgent agent, LocalTimeEstimate est, RoomTarget target) {
		d_agent = agent;
		d_est = est;
		d_target = target;
	}

	@Override
	public void doorCrossed(double simTime, OccAgent oa, DoorQueue door) {
		// GAP #5
		throw new UnsupportedOperationException();
	}

	@Override
	public Predicate<WingedEdge> getTransientEdgeFilter(KB kb, OccAgent oa) {
		// GAP #5
		throw new UnsupportedOperationException();
	}
}
