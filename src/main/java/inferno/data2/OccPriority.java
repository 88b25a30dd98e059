package inferno.data2;

import inferno.sim.OccAgent;

import java.util.function.Predicate;

/**
 * Encoding and comparison of occupant priorities.
 * <p>
 * A priority is {@code OFFSET + 2·level + tieBreak}, with an integer level and a tie-break in [0,1).
 * Lowering subtracts 1, so a lowered priority has an odd integer part and an un-lowered (or raised)
 * one an even part. For values of at least 1 both steps are exact, so {@code raise(lower(p)) == p}.
 * <p>
 * Comparisons are positive when the second ("other") outranks the first ("me"), negative when the
 * first outranks, and 0 on a tie.
 */
public class OccPriority {
	private static final double OFFSET = 2.0;
	private static final double LEVEL_STEP = 2.0;
	private static final double LOWER_STEP = 1.0;

	private OccPriority() { }

	/**
	 * The starting priority for a level and a uniform tie-break in [0,1).
	 */
	public static double init(int level, double rand) {
		// Level 1 with tie-break 0.3 gives 4.3; lowering gives 3.3 (odd part), and raising that
		// gives 4.3 again.
		return OFFSET + LEVEL_STEP * level + rand;
	}

	/** One step below p. */
	public static double lower(double p) {
		return p - LOWER_STEP;
	}

	/** One step above p. */
	public static double raise(double p) {
		return p + LOWER_STEP;
	}

	/** True for an un-lowered (raised) priority. */
	public static boolean isLocallyHighest(double p) {
		// floorMod keeps negative values right: -0.5 floors to -1, and its remainder 1 marks it as
		// lowered.
		return Math.floorMod((long)Math.floor(p), 2L) == 0;
	}

	/** Compares the levels only, ignoring the tie-break. */
	public static int compareLevels(double a, double b) {
		// The floor includes the lowered step. A lowered level 1 (3.3) still outranks an
		// un-lowered level 0 (2.9).
		return Double.compare(Math.floor(b), Math.floor(a));
	}

	/**
	 * The full comparison: a raised-priority relation that holds one way only decides it, otherwise
	 * the priority values do. A null filter accepts nothing.
	 */
	public static int compare(OccAgent a, double aPrio, Predicate<OccAgent> aRaised, OccAgent b, double bPrio,
			Predicate<OccAgent> bRaised) {
		boolean aOverB = aRaised != null && aRaised.test(b);
		boolean bOverA = bRaised != null && bRaised.test(a);
		// If both or neither raised relation holds, the decision falls through to the values.
		if (aOverB && !bOverA) return -1;
		if (bOverA && !aOverB) return 1;
		// The higher value outranks. Double.compare ranks NaN above every number, so a NaN
		// priority outranks everyone.
		return Double.compare(bPrio, aPrio);
	}

	/** Compares the full values, tie-break included. */
	public static int compareStrict(double a, double b) {
		return Double.compare(b, a);
	}
}
