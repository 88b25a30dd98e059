package inferno.sim.steering;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

/**
 * Plans an agent's route across the nodes.
 */
public interface IPathPlanner extends Serializable {

	/**
	 * The next step of a route, from the agent's position.
	 */
	public static class Route {
		/** The edge to cross next, or null when the agent is inside the target. */
		public final WingedEdge edge;
		/** The door of that crossing, or null. */
		public final ANode door;
		/**
		 * The edges crossed inside the agent's node, from its triangle to the triangle of edge (or
		 * of point), each as its use in the triangle left.
		 */
		public final List<WingedEdgeUse> chain;
		/** The target point, when the agent is in its node; otherwise null. */
		public final TriPoint point;
		/** The points of the route beyond edge, up to the target. */
		public final List<Point3d> tail;

		/**
		 * Arguments are stored as given: the lists are not copied, and nothing is checked.
		 */
		public Route(WingedEdge edge, ANode door, List<WingedEdgeUse> chain, TriPoint point, List<Point3d> tail) {
			this.edge = edge;
			this.door = door;
			this.chain = chain;
			this.point = point;
			this.tail = tail;
		}
	}

	/**
	 * Plans from the agent's position.
	 *
	 * @throws LostException when the agent is off the mesh or no route reaches the target
	 */
	Route plan(KB kb, OccAgent oa) throws LostException;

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
