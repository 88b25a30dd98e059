package inferno.sim.steering.inverse;

import inferno.geom.Util;
import inferno.geom.WallSlider;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/**
 * Wall cost for a steering direction, in the same {cost, max velocity} shape as the occ cost.
 */
public class AvoidWalls implements Serializable {
	static final long serialVersionUID = 1L;

	/**
	 * Time in seconds to collision.
	 */
	private final static double COLLISION_RESPONSE_TIME = 2.0;
	/**
	 * Null when not seeking, which turns off the stretch and the free-pass check.
	 */
	private Vector3d desiredDir;

	public AvoidWalls(KB kb, OccInfo oi, Senses s, SeekInfo seekInfo) {
		Vector3d desiredDir = null;
		if (seekInfo.seeking) {
			desiredDir = seekInfo.seekCurve.getTangent(0.0);
			Util3D.safeNormalize(desiredDir, 1e-6);
		}
		this.desiredDir = desiredDir;
	}

	/**
	 * Slides dir along nearby walls, then projects it onto the plane of the occ's triangle.
	 */
	public static Vector3d adjustDir(KB kb, OccAgent myO, Senses s, Vector3d dir) {
		Vector3d u = s.getWallSlider().slide(dir, true);
		Util.projectAlongZEq(myO.getOcc().tri.plane, u);
		return u;
	}

	/**
	 * If dir null, maximize distance to nearest wall. Else, maximize distance
	 * to nearest wall along dir. Currently the same as net wall push cost.
	 * Should eventually change so a dist/target vel function is used, and a
	 * constraint solver solves for the target vel that minimizes wall collision
	 * vel change.
	 */
	public double[] getCost(KB kb, OccInfo oi, Senses s, SeekInfo seekInfo, boolean secondPassDir_seekCheck,
			Vector3d dir) {

		// TODO need minimax that doesn't take others into account (have an
		// okOccs availability) for getFreePath... getCost solver finds stop for
		// freePath occs (doesn't care about radius fudge... assumes can squeeze
		// through... well, isn't cost 1.0)
		// TODO would be more proactive if 2 lookahead dirs followed path until
		// meets other wall... but that requires correcting for the actual exit,
		// which requires the actual exit to be complete most of the time, which
		// can be arranged. But... may be a charmless hack need to deal with
		// eventually, or use path net. Plus doesn't address seeking across open
		// areas, unless searching rays and path... eventually may need full
		// visibility net for runtime propagation... that is quite far off, but
		// readying the brain for that synapse should probably be begun going...
		// (doing effort estimates so arbitrary graph nets, with arbitrary
		// estimates, can be understood).

		// TODO if sensorStep (dir == null) and seeking, try to maximize
		// distance along path, even if far path not visible, then still add
		// good cost to target points in general direction. Get: Doesn't seem
		// valuable, currently seems a badly disproportioned way to do free path
		// (helpless if far dir search finds wall, of course)

		OccAgent me = oi.oa;

		Point3d seekPoint = seekInfo.seekCurve.get(1.0);
		// A dir off the desired direction stretches the reach by 1/|dot|, so 60 degrees off
		// doubles it. Perpendicular gives infinity, which the sensing radius then caps.
		double desiredDist = me.getPos().distance(seekPoint);

		// want to keep flow long way without rubbing in middle, but also want
		// to weight ahead vs. sides...
		// TODO check average area in facings...
		if (dir != null && desiredDir != null && !secondPassDir_seekCheck)
			desiredDist /= Math.abs(dir.dot(desiredDir));

		// try, at least with best lookahead turns, have enough room to at least
		// latch seek

		double sensingRadius = getSensingRadius(kb, oi, me.getOcc().boundaryLayer);

		// TODO want filter where only trans and wall rays accepted... and
		// follow line exit walls ray into path (so light dot about exits, even
		// if path visible)... could leave rays where is, ha, return map
		// triangle => dist, incl prox (not from next triangle in sequence, 0,
		// but mismatched prox, >0... so meta layer knows all; doesn't try to
		// e.g.... integrate, doesn't matter anyway, this precise info returned
		// is alright, works for doorway-wall-nose-door-doorway... )
		Predicate filter = seekInfo.transientPathFilter;
		
		// The ray reaches only the nearer of the seek point and the lookahead.
		Senses.WallHit hit = s.senseNearestWallHit(kb, oi.oa.getCollisionRadius(kb.getMesh()), me.getLoc(), dir, Math.min(desiredDist, sensingRadius), filter);

		if (hit == null)
			return new double[] { 0.0, oi.cache.maxVel };

		// hit, beyond seek point
		if (desiredDist < hit.dist)
			return new double[] { 0.0, oi.cache.maxVel };
		// hit, outside lookahead
		if (sensingRadius < hit.dist)
			return new double[] { 0.0, oi.cache.maxVel };

		double currVel = oi.cache.currVel;
		// includeSepDist is false, so this is the stop distance alone.
		double minHitDist = getMinHitDist(kb, oi.oa, currVel, false, me.getOcc().boundaryLayer);
		double cost = KnownFuncs.linInterp(minHitDist, 1, minHitDist + getMaxHitDist(kb, oi, currVel), 0, hit.dist);
		cost = InvSteerUtil.clampCost(cost);
		double maxVel = InvSteerUtil.getMaxVelToStop(kb, oi, Math.max(0, hit.dist - minHitDist));

		// If the occ cannot move at all without reaching the wall, it is blocked.
		if (theUtil.le0(maxVel, 1e-6))
			return new double[] { 1.0, 0.0 };

		// check for seek free-pass; doors like few side faces... doors not in
		// general counted, but any slide-wall touched is bad... helpfully, get
		// door and non-wall slide-wall dist together...
		if (!secondPassDir_seekCheck && desiredDir != null && hit.wall != null) {
			// If sliding along the hit wall loses all progress toward desiredDir, the cost is
			// full. Otherwise the cost shrinks with how little the slide bends dir: adj·dir of 0.8
			// keeps 20%.
			Point3d pt = hit.loc.p;
			WallSlider sl = new WallSlider(pt, seekInfo.transientPathFilter, hit.wall);
			Vector3d adj = sl.slide(dir, true);
			if (theUtil.le0(adj.dot(desiredDir), 1e-6))
				cost = 1.0;
			else
				cost *= (1.0 - adj.dot(dir));
		}
		
		return new double[] { cost, maxVel };
	}

	public static double getSensingRadius(KB kb, OccInfo oi, double boundaryLayer) {
		double currVel = oi.cache.currVel;
		return oi.radius + getMinHitDist(kb, oi.oa, currVel, false, boundaryLayer) + getMaxHitDist(kb, oi, currVel);
	}

	/**
	 * Helper.
	 */
	private static double getMinHitDist(KB kb, OccAgent oa, double currVel, boolean includeSepDist,
			double sepDist) {

		return (includeSepDist ? sepDist : 0) + OccAgent.calcStopDist(currVel, oa.getMaxStopAccel(kb));
	}

	/**
	 * Helper.
	 */
	private static double getMaxHitDist(KB kb, OccInfo oi, double currVel) {
		// The farther of stopping from max velocity and 2 s at current speed; 1.2 gives 2.4.
		return Math.max(OccAgent.calcStopDist(oi.cache.maxVel, oi.oa.getMaxStopAccel(kb)),
				currVel * COLLISION_RESPONSE_TIME);
	}
}
