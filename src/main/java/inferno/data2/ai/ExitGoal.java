package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.inverse.ISeekCalc;

import java.io.Serializable;
import java.util.Collection;

/**
 * Goal of leaving through an exit: one of a set of exits, or any exit when the set is null.
 */
public class ExitGoal implements ISeekGoal, Serializable {
	private static final long serialVersionUID = 1L;
	private final Collection<ANode> d_exits;

	/**
	 * @param exits the allowed exit nodes, or null for the nearest or any exit
	 */
	public ExitGoal(Collection<ANode> exits) {
		d_exits = exits;
	}

	/** The allowed exits, or null for any. */
	public Collection<ANode> getExits() {
		return d_exits;
	}

	@Override public boolean isUrgent(KB kb, OccAgent agent) {
		return false;
	}

	@Override public IGoalInstance begin(KB kb, OccAgent agent) {
		// GAP #5
		throw new UnsupportedOperationException();
	}

	@Override public TriPoint getSeekPoint(KB kb, OccAgent agent) {
		// GAP #5
		throw new UnsupportedOperationException();
	}

	@Override public ISeekCalc getIdleSeek(KB kb, OccAgent agent) {
		// GAP #5
		throw new UnsupportedOperationException();
	}

	@Override public boolean contains(TriPoint tp) {
		// GAP #5
		throw new UnsupportedOperationException();
	}
}
