package inferno.sim.steering.inverse;

import inferno.geom.WallSlider;
import inferno.sim.KB;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

/**
 * A separation component: on init it computes a move away from neighbours, and then prices
 * candidate directions against that move.
 */
public abstract class ASeparationCalc implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * These defaults mean "not separating" until init runs.
	 */
	private Vector3d d_moveVec = null;
	private double d_moveDist = Double.POSITIVE_INFINITY;

	/**
	 * Runs calcMove and stores its result.
	 */
	public void init(KB kb, WallSlider ws, OccInfo info, SeekInfo seekInfo, Senses senses) {
		Pair<Vector3d, Double> move = calcMove(kb, ws, info, seekInfo, senses);
		d_moveVec = move.v1;
		d_moveDist = move.v2;
	}

	/**
	 * @return (null, +inf) for no separation; (vec, d) to move along vec for d (d = +inf means no
	 * stopping limit); (zero vector, 0) when separation applies but the agent should stay.
	 */
	protected abstract Pair<Vector3d, Double> calcMove(KB kb, WallSlider ws, OccInfo info, SeekInfo seekInfo, Senses senses);

	/**
	 * True when the move vector is non-null, including the zero-vector case.
	 */
	public boolean isSeparating() {
		return d_moveVec != null;
	}

	/**
	 * A copy of the move vector, or null if not separating.
	 */
	public Vector3d getMoveVec() {
		return d_moveVec == null ? null : new Vector3d(d_moveVec);
	}

	/**
	 * The cost is the angle between dir and the move vector over PI; staying costs 0.5. The speed
	 * is the one from which the agent can still stop within the move distance, or the cached
	 * maximum without a distance limit. When the agent should stay (zero move vector), staying
	 * costs nothing and every move costs 1.
	 *
	 * @param dir the candidate direction, or null to stay
	 * @return {cost, maxVel} of moving in dir while separating
	 */
	public double[] getCost(KB kb, OccInfo info, Senses senses, SeekInfo seekInfo, Vector3d dir) {
		// Only valid after an init that left a non-null move vector, since it is dereferenced
		// here.
		if (d_moveVec.lengthSquared() == 0.0) {
			return new double[] { dir == null ? 0.0 : 1.0, 0.0 };
		}
		if (dir == null) {
			return new double[] { 0.5, 0.0 };
		}
		// With an infinite move distance, the only limit is the agent's cached maximum speed.
		double speed = d_moveDist == Double.POSITIVE_INFINITY ? info.cache.maxVel
				: InvSteerUtil.getMaxVelToStop(kb, info, d_moveDist);
		// The angle lies in [0, PI], so the cost lies in [0, 1]. A perpendicular move costs 0.5,
		// the same as staying, and moving directly away costs 1.
		return new double[] { dir.angle(d_moveVec) / Math.PI, speed };
	}
}
