package inferno.data2;

/**
 * Allowed direction of a one-way door, relative to the door's left and right sides.
 */
public enum DoorDir {
	/** Left to right only. */
	POSITIVE,
	/** Right to left only. */
	NEGATIVE
}
