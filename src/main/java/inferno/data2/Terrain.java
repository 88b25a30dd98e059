package inferno.data2;

import java.io.Serializable;

/**
 * The walking surface of a triangle: open floor or stairs.
 */
public class Terrain implements Serializable {
	private static final long serialVersionUID = 1L;
	/** Open, level floor. */
	public static final Terrain OPEN = new Terrain(false);

	/**
	 * A single flag, so open and stair are exact opposites.
	 */
	private final boolean d_stair;

	/**
	 * Stair terrain. The riser and tread are not used: the stair speed comes from the node's
	 * slope.
	 */
	public Terrain(double riser, double tread) {
		// Riser and tread are dropped, so every stair terrain behaves the same.
		this(true);
	}

	private Terrain(boolean stair) {
		d_stair = stair;
	}

	public boolean isOpen() {
		return !d_stair;
	}

	public boolean isStair() {
		return d_stair;
	}
}
