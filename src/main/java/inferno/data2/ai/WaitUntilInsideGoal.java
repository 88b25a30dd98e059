package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Collection;

/**
 * Idle goal: waits, wandering a set of rooms, until the agent is inside one of them.
 */
public class WaitUntilInsideGoal implements IGoal, IIdleGoal, Serializable {
	private static final long serialVersionUID = 1L;
	private final Collection<ANode> d_rooms;

	public WaitUntilInsideGoal(Collection<ANode> rooms) {
		d_rooms = rooms;
	}

	/** The rooms given to the constructor. */
	public Collection<ANode> getGoals() {
		// The collection itself, not a copy.
		return d_rooms;
	}

	/** Ends once the agent's current node is one of the rooms. */
	@Override public IGoalInstance begin(KB kb, OccAgent agent) {
		// A fresh instance each time, though its only state is the enclosing goal's rooms.
		return new Instance();
	}

	/**
	 * Not static, so serialising an instance also serialises the enclosing goal.
	 */
	private class Instance extends AIdleGoalInstance {
		private static final long serialVersionUID = 1L;

		@Override public boolean isReached(KB kb, OccAgent agent) {
			// Tested against the node the agent keeps up to date, not against its position.
			return d_rooms.contains(agent.getOcc().curNode);
		}

		@Override public void doorCrossed(OccAgent agent, DoorQueue queue) { }
	}
}
