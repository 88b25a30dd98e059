package inferno.data2;

import java.io.Serializable;

/**
 * Stair geometry of a node: the rise between its two ends, and the slope that the stair speed
 * reduction is taken from.
 */
public class StairData implements Serializable {
	private static final long serialVersionUID = 1L;
	private final ANode d_node;
	/** Elevation of the stair's start, in m. */
	public final double startElev;
	/** Elevation of the stair's end, in m. */
	public final double endElev;

	public StairData(ANode node, double startElev, double endElev) {
		d_node = node;
		this.startElev = startElev;
		this.endElev = endElev;
	}

	/**
	 * Rise over run; the sign follows the direction from start to end.
	 */
	public double getSlope() {
		// GAP #3
		throw new UnsupportedOperationException();
	}
}
