package inferno.data2;

import java.io.Serializable;

/**
 * One floor served by an elevator, with the room where occupants wait on it. The per-purpose area
 * and rate of the input are not used by the engine.
 */
public class ElevatorLevel implements Serializable {
	private static final long serialVersionUID = 1L;
	public final int floor;
	public final ANode mapNode;
	public final double loadWeight;
	public final double overcrowdingFactor;
	public final double overcrowdingPercentage;

	/**
	 * mapNode may be null; Elevator.addLevel then links no room to this level.
	 */
	public ElevatorLevel(int floor, ANode mapNode, double perPurposeArea, double perPurposeRate, double loadWeight,
			double overcrowdingFactor, double overcrowdingPercentage) {
		this.floor = floor;
		this.mapNode = mapNode;
		this.loadWeight = loadWeight;
		this.overcrowdingFactor = overcrowdingFactor;
		this.overcrowdingPercentage = overcrowdingPercentage;
	}
}
