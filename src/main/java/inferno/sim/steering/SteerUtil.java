package inferno.sim.steering;

import inferno.sim.OccAgent;

import javax.vecmath.Vector3d;

/**
 * Steering helpers.
 */
public class SteerUtil {

	private SteerUtil() {
	}

	/**
	 * The direction the agent should be heading when it reaches the seek point: fresh, non-null
	 * and non-zero.
	 */
	public static Vector3d getPredictDir(OccAgent oa, PathFollow pf) {
		// GAP #5
		throw new UnsupportedOperationException();
	}
}
