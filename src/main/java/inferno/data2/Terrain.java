package inferno.data2;

import java.io.Serializable;

/**
 * The walking surface of a triangle: open floor or stairs.
 */
public class Terrain implements Serializable {
	private static final long serialVersionUID = 1L;
	/** Open, level floor. */
	public static final Terrain OPEN = new Terrain(false, 0.0, 0.0);

	private final boolean d_stair;
	/** Step riser height, as given by the input (0 for open terrain). */
	public final double riser;
	/** Step tread depth, as given by the input (0 for open terrain). */
	public final double tread;

	/**
	 * Stair terrain with the given riser and tread.
	 */
	public Terrain(double riser, double tread) {
		this(true, riser, tread);
	}

	private Terrain(boolean stair, double riser, double tread) {
		d_stair = stair;
		this.riser = riser;
		this.tread = tread;
	}

	public boolean isOpen() {
		return !d_stair;
	}

	public boolean isStair() {
		return d_stair;
	}
}
