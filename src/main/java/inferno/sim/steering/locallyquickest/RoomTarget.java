package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;

import java.io.Serializable;
import java.util.Collection;

/**
 * A planner target met by reaching any room of a set.
 */
public class RoomTarget implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Collection<ANode> d_rooms;

	public RoomTarget(Collection<ANode> rooms) {
		d_rooms = rooms;
	}

	public Collection<ANode> getRooms() {
		return d_rooms;
	}
}
