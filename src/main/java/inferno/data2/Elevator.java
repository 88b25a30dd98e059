package inferno.data2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An elevator: its car node, motion parameters and the floors it serves.
 */
public class Elevator implements Serializable {
	private static final long serialVersionUID = 1L;
	public final ANode node;
	public final double acceleration;
	public final double maxSpeed;
	public final double openDelay;
	public final double closeDelay;
	private final List<ElevatorLevel> d_levels = new ArrayList<>();
	private List<Integer> d_topPriorityFloors = Collections.emptyList();

	public Elevator(ANode node, double acceleration, double maxSpeed, double openDelay, double closeDelay) {
		this.node = node;
		this.acceleration = acceleration;
		this.maxSpeed = maxSpeed;
		this.openDelay = openDelay;
		this.closeDelay = closeDelay;
	}

	/**
	 * Adds a served floor; its room is linked to the level unless an earlier level claimed it.
	 */
	public void addLevel(ElevatorLevel level) {
		d_levels.add(level);
		// If a room is served by several levels, the earliest one added stays linked. A null
		// mapNode links nothing.
		if (level.mapNode != null && level.mapNode.getElevatorLevel() == null)
			level.mapNode.setElevatorLevel(level);
	}

	public List<ElevatorLevel> getLevels() {
		return d_levels;
	}

	public void setTopPriorityFloors(List<Integer> floors) {
		// Copied, so later changes to the caller's list do not reach the elevator. The default is
		// an empty list that cannot be changed.
		d_topPriorityFloors = new ArrayList<>(floors);
	}

	public List<Integer> getTopPriorityFloors() {
		return d_topPriorityFloors;
	}
}
