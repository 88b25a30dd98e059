package inferno.data2;

import java.io.Serializable;

/**
 * Turns the density-adjusted speed in a triangle into the final speed: either a fixed speed or a
 * factor.
 */
public class SpeedModifier implements Serializable {
	private static final long serialVersionUID = 1L;

	public static enum Type {
		/** The speed becomes the value. */
		CONSTANT,
		/** The speed is multiplied by the value. */
		FACTOR
	}

	/** Leaves the speed unchanged; the default of every triangle. */
	public static final SpeedModifier IDENTITY = new SpeedModifier(Type.FACTOR, 1.0);

	/**
	 * Both fields are final, so one instance, such as IDENTITY, can be shared by every triangle.
	 */
	private final Type d_type;
	private final double d_value;

	public SpeedModifier(Type type, double value) {
		d_type = type;
		d_value = value;
	}

	/**
	 * @param speed the density-adjusted speed [m/s]
	 * @param isReversed true when moving against the allowed direction; it is treated like the
	 *   forward case
	 */
	public double getAbsoluteSpeed(double speed, boolean isReversed) {
		// isReversed is ignored. CONSTANT ignores the input speed; FACTOR 0.5 turns 1.2 m/s into
		// 0.6 m/s.
		return d_type == Type.CONSTANT ? d_value : speed * d_value;
	}
}
