package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.sim.KB;

import java.util.Collection;

/**
 * A planner target met by reaching any room of a set.
 */
public class RoomTarget implements IRouteTarget {
	private static final long serialVersionUID = 1L;

	private final Collection<ANode> d_rooms;

	public RoomTarget(Collection<ANode> rooms) {
		d_rooms = rooms;
	}

	@Override
	public boolean contains(KB kb, ANode node) {
		// No point and no accepted exits, so entering any listed room ends the route.
		return d_rooms.contains(node);
	}
}
