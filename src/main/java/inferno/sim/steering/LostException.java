package inferno.sim.steering;

/**
 * Thrown when an agent cannot place itself on the mesh or find a path.
 */
public class LostException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so every caller of planning or seek-curve generation must handle it.
	 */
	public LostException(String message) {
		super(message);
	}
}
