package inferno.data2;

import inferno.geom.VorDensityField;
import inferno.sim.DoorQueue;
import inferno.sim.IDoorFlowrate;
import inferno.sim.KB;
import inferno.sim.Param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A node of the model: a room, a door or a stair. Nodes are compared by identity.
 */
public class ANode implements Serializable {
	private static final long serialVersionUID = 1L;
	public final String name;
	/** Stair geometry, or null when the node is not a stair. */
	public StairData stairData;
	/** Non-null when the door is queued; the queue then sets the pace. */
	public DoorQueue doorQueue;

	private final List<Tri> d_mesh = new ArrayList<>();
	private final List<WingedEdge> d_doorEdges = new ArrayList<>();
	private double d_area = 0.0;
	private ElevatorLevel d_elevatorLevel;

	private boolean d_isDoor;
	private ANode d_left;
	private ANode d_right;
	private IDoorFlowrate d_flow;
	private double d_width;
	private DoorDir d_doorDir;
	private ITimeEstimate d_closedUntil;

	/**
	 * Changed only through setNumOccupants; occEntered and occExited leave it alone.
	 */
	private int d_numOccupants;
	/**
	 * Counts entries, not distinct people, so an occupant who comes back is counted again.
	 */
	private int d_totalUsage;
	/**
	 * NaN means nobody has entered yet; only the first entry time is kept.
	 */
	private double d_timeFirstIn = Double.NaN;
	/**
	 * Overwritten on every exit, so it holds the latest one; stays NaN until someone leaves.
	 */
	private double d_timeLastOut = Double.NaN;
	private VorDensityField d_densityField;

	public ANode(String name) {
		this.name = name;
	}

	/**
	 * Makes this node a door between left and right. Either side may be null (no room there);
	 * flow may be null.
	 */
	public void createDoorQueueData(KB kb, Param p, ANode left, ANode right, IDoorFlowrate flow, double width) {
		d_isDoor = true;
		d_left = left;
		d_right = right;
		d_flow = flow;
		d_width = width;
		// A door queues when its flow is limited; without reactive steering every door queues.
		if ((flow != null && flow != IDoorFlowrate.UNLIMITED) || !p.reactive_steering)
			doorQueue = new DoorQueue(flow, width);
	}

	public boolean isDoor() {
		return d_isDoor;
	}

	/** The room on the left of the door, or null. */
	public ANode getLeft() {
		return d_left;
	}

	/** The room on the right of the door, or null. */
	public ANode getRight() {
		return d_right;
	}

	/** The door's flow rate, or null. */
	public IDoorFlowrate getFlowrate() {
		return d_flow;
	}

	/** The door width, in m. */
	public double getWidth() {
		return d_width;
	}

	/** The one-way direction; null means two-way. */
	public void setDoorDir(DoorDir dir) {
		d_doorDir = dir;
	}

	public DoorDir getDoorDir() {
		return d_doorDir;
	}

	/** Closes the door until the estimate ends; null opens it. */
	public void setClosedUntil(ITimeEstimate closedUntil) {
		d_closedUntil = closedUntil;
	}

	public boolean isClosed() {
		// Any non-null estimate counts as closed, FOREVER included; nothing here checks whether
		// the estimate has run out.
		return d_closedUntil != null;
	}

	/** Makes the node a stair rising from startElev to endElev. */
	public void createStairData(KB kb, double startElev, double endElev) {
		stairData = new StairData(this, startElev, endElev);
	}

	/** The elevator level this room belongs to, or null. */
	public ElevatorLevel getElevatorLevel() {
		return d_elevatorLevel;
	}

	/**
	 * Set by Elevator.addLevel, and only for the first level that claims this room.
	 */
	void setElevatorLevel(ElevatorLevel level) {
		d_elevatorLevel = level;
	}

	/** The node's own triangles. */
	public List<Tri> getMesh() {
		return d_mesh;
	}

	/** The door edges bounding this node. */
	public Collection<WingedEdge> getDoorEdges() {
		return d_doorEdges;
	}

	void addTri(Tri t) {
		d_mesh.add(t);
		// The area only grows, so a triangle added twice is counted twice.
		d_area += t.getArea();
	}

	void addDoorEdge(WingedEdge e) {
		d_doorEdges.add(e);
	}

	/** Floor area in m² (0 for a node without triangles, such as a thin door). */
	public double getArea() {
		return d_area;
	}

	/** The number of occupants now in the node. */
	public int getNumOccupants() {
		return d_numOccupants;
	}

	public void setNumOccupants(int n) {
		d_numOccupants = n;
	}

	/** Records an occupant entering at time t. */
	public synchronized void occEntered(double t) {
		d_totalUsage++;
		if (Double.isNaN(d_timeFirstIn)) d_timeFirstIn = t;
	}

	/** Records an occupant leaving at time t. */
	public synchronized void occExited(double t) {
		d_timeLastOut = t;
	}

	public double getTimeFirstPersonEntered() {
		return d_timeFirstIn;
	}

	public double getTimeLastPersonExited() {
		return d_timeLastOut;
	}

	/** The number of occupants who used the node. */
	public int getTotalUsage() {
		return d_totalUsage;
	}

	/** Recomputes this node's density field; touches only this node. */
	public void updateDensityField(KB kb) {
		// Created on the first update, which is why getDensityField can return null.
		if (d_densityField == null) d_densityField = new VorDensityField();
		d_densityField.update(kb, this);
	}

	/** The node's density field, or null before the first update. */
	public VorDensityField getDensityField() {
		return d_densityField;
	}
}
