/*
 * Public, mutable per-behavior weights with default values.
 */
package inferno.sim.steering.inverse;

public class BehaviorWeights {
	public double seek = 0.5;
	/**
	 * seekSep starts at twice the avoidance weights.
	 */
	public double avoidOccs = 1, avoidWalls = 1, seekSep = 2, seekWallSep = 1;
}
