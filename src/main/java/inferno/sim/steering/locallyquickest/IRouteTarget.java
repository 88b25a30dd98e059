package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.steering.ITpSource;

import java.io.Serializable;
import java.util.Collection;

/**
 * Where a route ends: inside a node of a set, across an exit edge, or at a point.
 */
public interface IRouteTarget extends Serializable {

	/** True if an agent in node has reached the target, or only has its point left to reach. */
	boolean contains(KB kb, ANode node);

	/** True if crossing the exit edge e reaches the target. */
	default boolean acceptsExit(WingedEdge e) {
		return false;
	}

	/** The point to reach inside the target node, or null. */
	default TriPoint getPoint(KB kb) {
		return null;
	}

	/**
	 * Leaving through an exit: one of a set of exit nodes, or any exit when the set is null.
	 */
	public static class Exits implements IRouteTarget {
		private static final long serialVersionUID = 1L;
		private final Collection<ANode> d_exits;

		public Exits(Collection<ANode> exits) {
			d_exits = exits;
		}

		@Override
		public boolean contains(KB kb, ANode node) {
			// Exits are reached only by crossing an exit edge, never by being inside a node.
			return false;
		}

		@Override
		public boolean acceptsExit(WingedEdge e) {
			// With a set given, an exit edge that has no data never matches.
			return e.isExit() && (d_exits == null || (e.data != null && d_exits.contains(e.data.node)));
		}
	}

	/**
	 * A point, fixed or moving; its node is the target node.
	 */
	public static class Point implements IRouteTarget {
		private static final long serialVersionUID = 1L;
		private final ITpSource d_point;

		public Point(ITpSource point) {
			d_point = point;
		}

		@Override
		public boolean contains(KB kb, ANode node) {
			TriPoint tp = d_point.get(kb);
			// The target node is the node of the point's triangle; without a point, no node
			// contains it.
			return tp != null && tp.tri.node == node;
		}

		@Override
		public TriPoint getPoint(KB kb) {
			// Read afresh on each call, so a moving point is followed.
			return d_point.get(kb);
		}
	}
}
