package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Scores how much a steering direction is blocked by nearby occs. Every cost array is {cost, max
 * velocity}; 1.0 with 0 velocity means fully blocked.
 */
public class AvoidOccs implements Serializable {
	static final long serialVersionUID = 1L;
	private final boolean highestPriorityForSeek;

	/**
	 * Holds highest seek priority only when seeking and no nearby occ ahead, inside its separation
	 * distance, ranks equal to or above this one.
	 */
	public AvoidOccs(KB kb, OccInfo oi, Senses s, SeekInfo seekInfo, double defSepDist) {

		boolean h = false;
		if (seekInfo.seeking) {
			Vector3d seekDir = seekInfo.seekCurve.getTangent(0.0);
			seekDir.normalize();
			h = true;
			Vector3d v = new Vector3d();
			for (OccAgent o : s.getNearOccs(oi)) {
				v.sub(o.getPos(), oi.oa.getPos());
				// Only occs ahead along the seek tangent count, and only when their gap (center
				// distance minus both radii) is below the separation distance.
				if (v.dot(seekDir) > 0
						&& o.getPos().distance(oi.oa.getPos()) - oi.radius - o.getCollisionRadius() < IdleSeparation
								.getSepDist(kb, oi, seekInfo, o, defSepDist)) {
					// One equal or higher ranked occ is enough to lose priority, so the scan
					// stops.
					if (InvSteerUtil.compare(kb, oi, o) >= 0) {
						h = false;
						break;
					}
				}
			}
		}
		highestPriorityForSeek = h;
	}

	public static double getSensingRadius(KB kb, OccInfo oi, double defSepDist) {
		double currVel = oi.cache.currVel;
		return oi.radius + getMinHitDist(kb, oi.oa, currVel, true, defSepDist) + getMaxHitDist(kb, oi.oa, currVel);
	}

	/**
	 * Helper.
	 */
	private static double getMinHitDist(KB kb, OccAgent oa, double currVel, boolean includeSepDist,
			double sepDist) {

		// Stop distance at current speed, pushed out by sepDist only when includeSepDist is set.
		return (includeSepDist ? sepDist : 0) + OccAgent.calcStopDist(currVel, oa.getMaxStopAccel(kb));
	}

	/**
	 * Helper.
	 */
	private static double getMaxHitDist(KB kb, OccAgent oa, double currVel) {
		// The farther of stopping from max velocity and travelling at current speed for the occ's
		// collision response time.
		return Math.max(OccAgent.calcStopDist(OccAgent.getMaxVel(kb, oa.getOcc()), oa.getMaxStopAccel(kb)),
				currVel * oa.getOcc().collisionResponseTime);
	}

	/**
	 * Returns a normalized cost. Also fills in list of other occs determined to
	 * be of cost >= 1.0.
	 */
	public double[] getCost(KB kb, OccInfo oi, Senses s, SeekInfo seekInfo, Vector3d dir,
			boolean secondPassDir_seekCheck, double defSepDist, List<OccAgent> okOccs) {

		// With no direction given, an occ holding seek priority reports itself fully blocked.
		if (dir == null && highestPriorityForSeek)
			return new double[] { 1.0, 0.0 };

		// hit, within seeking region:
		List<Pair<OccAgent, Double>> nearestOccs = new ArrayList<>(2);
		// Index 0 is treated as the nearest hit and alone sets the returned cost.
		s.senseNearestOccHits(kb, oi, dir, nearestOccs);

		if (nearestOccs.isEmpty())
			return new double[] { 0.0, oi.cache.maxVel };

		// TODO bug: when turning hard, friend is found and marked cost=1, but
		// then behind wall and 10% less chance of steering. Just have friends
		// override walls? Or set maxVel > 1.0 for updown and close turning?

		Pair<OccAgent, Double> nearestOcc = nearestOccs.get(0);
		double d = getHitDist(kb, oi, dir, nearestOcc.v1, nearestOcc.v2);

		// Not normalized; only its sign against dir is used.
		Vector3d seekTan = seekInfo.seekCurve.getTangent(0.0);

		double[] cost = getCost(kb, oi, seekInfo, nearestOcc.v1, d, secondPassDir_seekCheck, defSepDist);

		// if seek getting x-ed because of non-free-pass high-priority occ,
		// seek 0.0
		if (highestPriorityForSeek && seekTan.dot(dir) < 0.0)
			return new double[] { 1.0, cost[1] };

		// A zero cost leaves okOccs untouched.
		if (cost[0] == 0.0)
			return cost;

		// The nearest occ is recorded once its cost is nonzero. Farther hits are added only when
		// the nearest costs 1.0 or more, and only while each also costs 1.0 or more; the first
		// cheaper one ends the scan. contains() keeps entries unique.
		if (okOccs != null) {
			if (!okOccs.contains(nearestOcc.v1))
				okOccs.add(nearestOcc.v1);

			if (cost[0] >= 1.0)
				for (int i = 1; i < nearestOccs.size(); i++) {
					Pair<OccAgent, Double> p = nearestOccs.get(i);
					if (!okOccs.contains(p.v1)) {
						d = getHitDist(kb, oi, dir, p.v1, p.v2);
						if (getCost(kb, oi, seekInfo, p.v1, d, secondPassDir_seekCheck, defSepDist)[0] >= 1.0)
							okOccs.add(p.v1);
						else
							break;
					}
				}
		}

		return cost;
	}

	private static double[] getCost(KB kb, OccInfo oi, SeekInfo seekInfo, OccAgent targetOcc, double dist,
			boolean secondPassDir_seekCheck, double defSepDist) {

		// A zero hit distance means already touching: blocked, no speed allowed.
		if (theUtil.eq0(dist, 1e-6))
			return new double[] { 1.0, 0.0 };

		// one-sided separation constraint; also if not secondPassDir_seekCheck,
		// interval is 0 length anyway
		boolean inSeekCheck = secondPassDir_seekCheck && InvSteerUtil.compare(kb, oi, targetOcc) >= 0;

		double currVel = oi.cache.currVel;

		if (inSeekCheck) {
			double sepDist = IdleSeparation.getSepDist(kb, oi, seekInfo, targetOcc, defSepDist);
			double minHitDist = getMinHitDist(kb, oi.oa, currVel, inSeekCheck, sepDist);
			// Cost ramps from 1 at minHitDist down to 0 at minHitDist + maxHitDist. With
			// minHitDist 1.5, maxHitDist 3 and dist 3, cost is 0.5.
			double cost = KnownFuncs.linInterp(minHitDist, 1, minHitDist + getMaxHitDist(kb, oi.oa, currVel), 0,
					dist);
			cost = InvSteerUtil.clampCost(cost);
			// Speed is capped so the occ can stop short of the separation band, never at a
			// negative distance.
			double maxVelToStop = InvSteerUtil.getMaxVelToStop(kb, oi, Math.max(0, dist - minHitDist));
			return new double[] { cost, maxVelToStop };
		}
		else {
			// Cost is stop distance over hit distance: stopping in 1 with a hit at 4 gives 0.25.
			// Speed is floored at 1e-6.
			double dx = OccAgent.calcStopDist(Math.max(1e-6, oi.cache.currVel), oi.oa.getMaxStopAccel(kb));
			double maxVelToStop = InvSteerUtil.getMaxVelToStop(kb, oi, dist);
			return new double[] { InvSteerUtil.clampCost(dx / dist), maxVelToStop };
		}
	}

	/**
	 * Cheap. Only for single direction...
	 */
	private static double getHitDist(KB kb, OccInfo oi, Vector3d dir, OccAgent targetOcc, double nextDist) {

		// A non-positive distance counts as an immediate hit.
		if (nextDist <= 0)
			return 0.0;

		// hack for various sums that need getCost called after cost 1.0 is
		// found in full search space
		// TODO if everything being calculated this way anyway, why do we need
		// kb, oi to calc target occ just to ignore them?
		// (actually, should be fake huge number?)
		if (dir == null)
			return Double.POSITIVE_INFINITY;

		return Math.max(0, oi.cache.maxVel * nextDist);
	}

	/**
	 * An empty array passes. Otherwise the first occ that strictly outranks me, or ties and wins
	 * compare, is returned as the occ to avoid.
	 */
	public static FreePassResult getFreePass(KB kb, OccAgent me, OccAgent[] targetOccs, SeekInfo seekInfo) {
		if (targetOccs.length == 0)
			return FreePassResult.pass();

		// find if blocking/constraining occs found
		Vector3d pathTan = getNormalizedPathTan(seekInfo.seekCurve);
		double priority = me.getOcc().priority;

		Predicate filterMe = InvSteerUtil.getRaisedPriorityFilter(me);
		for (int i = 0; i < targetOccs.length; i++) {
			OccAgent o = targetOccs[i];
			int compare = OccPriority.compare(me, priority, filterMe, o, o.getPriority(kb),
					InvSteerUtil.getRaisedPriorityFilter(o));
			if (compare > 0)
				return FreePassResult.noPass(o);
			if (compare >= 0 && compare(kb, me, pathTan, o) >= 0)
				return FreePassResult.noPass(o);
		}
		return FreePassResult.pass();
	}

	/**
	 * Returns >= 0 if me gets no free pass past he.
	 */
	private static int compare(KB kb, OccAgent me, Vector3d pathTan, OccAgent he) {
		// A waiting occ never gets a free pass.
		if (me.isWaiting())
			return 1;
		// if he isn't moving on his own, go behind
		if (he.isWaiting())
			return InvSteerUtil.isInGoalSpace(kb, me, he) && !isGoalUrgent(kb, me) ? 1 : -1;
		// Seek geometry decides first; a tie falls back to strict priority.
		int compareSeekingOccs = compareSeekingOccs(kb, me, pathTan, he);
		if (compareSeekingOccs == 0)
			return OccPriority.compareStrict(me.getPriority(kb), he.getPriority(kb));
		return compareSeekingOccs;
	}

	// TODO goal should always be urgent...
	private static boolean isGoalUrgent(KB kb, OccAgent me) {
		return me.getCurrentSeekGoal().isUrgent(kb, me);
	}

	/**
	 * Returns <= 0 if he has free pass to me, else >= 0.
	 */
	private static int compareSeekingOccs(KB kb, OccAgent me, Vector3d pathTan, OccAgent he) {
		// TODO if me.exiting and he taking place I'm vacating, have me exit
		// first...
		boolean meLeaving = InvSteerUtil.isLeavingGoalSpace(kb, me, he);
		// Leaving a goal space settles it when only one side is leaving: me gives 1, he gives -1.
		boolean heLeaving = InvSteerUtil.isLeavingGoalSpace(kb, he, me);
		if (meLeaving && !heLeaving)
			return 1;
		if (heLeaving && !meLeaving)
			return -1;

		Vector3d hePathTan = getNormalizedPathTan(he.getSeekCurve());

		// Without a usable tangent: both missing ties, only mine missing gives 1, only his gives
		// -1.
		if (pathTan == null && hePathTan == null)
			return 0;
		if (pathTan == null)
			return 1;
		if (hePathTan == null)
			return -1;
		// returns <= 0 if he has free pass

		boolean heTemporarilyRaisedPriority = InvSteerUtil.getSteerMeta(he).tRaisedPriorityBegin > kb
				.getCurrentSimTime();

		boolean counterflowStatus = getCounterflowStatus(kb, me, pathTan, he,
				hePathTan);

		// In counterflow, his raised priority gives -1. Otherwise me moving alone gives -1, he
		// moving alone gives 1, both stopped gives -1, and both moving falls through.
		if (counterflowStatus) {
			if (heTemporarilyRaisedPriority)
				return -1;
			// The threshold is on squared speed, so about 1e-6 in speed.
			boolean meMoving = theUtil.gt0(me.getVel().lengthSquared(), 1e-12);
			boolean heMoving = theUtil.gt0(he.getVel().lengthSquared(), 1e-12);
			if (meMoving && !heMoving)
				return -1;
			if (!meMoving && heMoving)
				return 1;
			if (!meMoving && !heMoving)
				return -1;
		}

		// TODO this doesn't work. 2 occs walking alongside won't see each other
		// until dense, angle large, until one exiting... then bind...
		// TODO if exiting in straight line parallel with me position, count as
		// on path. If I'm exiting in straight line parallel with him, || (path)
		// AND his pos on my segment path within tol? Exception for
		// counterflowStatus => cross orderings only... use previous code for
		// parallel exit? Usually, this new code should handle >= relation...
		// may not need separate exit code, just turn seeking off when exiting

		double[] t = Inter3D.lineLineProximityT(me.getPos(), pathTan, he.getPos(), hePathTan, 1e-6);

		// Both tangents are unit length, so t values are distances ahead. Whoever reaches the
		// closest-approach point sooner gets -1.
		if (t != null && t[0] > 0 && t[1] > 0) {
			if (heTemporarilyRaisedPriority)
				return -1;
			return Double.compare(t[0], t[1]);
		}

		Vector3d disp = Util3D.vectorN(me.getPos(), he.getPos());

		// Without counterflow, the sign of his offset along my path decides: ahead 1, behind -1,
		// abeam 0.
		if (!counterflowStatus)
			return (int) Math.signum(pathTan.dot(disp));

		if (heTemporarilyRaisedPriority)
			return -1;

		// if he is in front of me, free pass at end... else use disp dot path
		double proj = disp.dot(pathTan);
		if (proj > 0) {
			return Double.compare(proj, -disp.dot(hePathTan));
		}

		// TODO if down the hall, order... else order by seek behind...?

		return -1;
	}

	/**
	 * Assumes is checked with kb to be counterflow at all, at least for me.
	 */
	private static boolean getCounterflowStatus(KB kb, OccAgent me, Vector3d pathTan, OccAgent he,
			Vector3d pathTan2) {

		Pair myEnterDoor = me.getTargetDoor(true);
		Pair heEnterDoor = he.getTargetDoor(false);

		if (myEnterDoor != null && heEnterDoor != null) {
			// The same enter door is never counterflow. The same v1 with a different v2 (compared
			// by reference) always is.
			if (myEnterDoor.equals(heEnterDoor))
				return false;
			if (myEnterDoor.v1 == heEnterDoor.v1 && myEnterDoor.v2 != heEnterDoor.v2)
				return true;
		}

		// shouldn't happen in practice, except maybe with fast?
		if (me.getOcc().curNode != he.getOcc().curNode)
			return false;

		// try path first
		Boolean counterflowStatusPath = getCounterflowStatusPath(kb, me, pathTan, he, pathTan2);
		// The path-based answer wins. The fallback is an opposing dot of the tangents below -1e-9.
		if (counterflowStatusPath != null)
			return counterflowStatusPath;

		return theUtil.lt0(pathTan.dot(pathTan2), 1e-9);
	}

	private static Boolean getCounterflowStatusPath(KB kb, OccAgent me, Vector3d pathTan, OccAgent he,
			Vector3d pathTan2) {

		// TODO use full lookahead radius?
		List<Point3d> points = new ArrayList<>();
		// Seek points reach twice the distance to him.
		me.getPathFollow().getSeekPoints(kb, me.getPos(), me.getPos().distance(he.getPos()) * 2, false, true, points);

		if (points.isEmpty())
			return null;

		Point3d hepos = he.getPos();
		List<Point3d[]> segs = new ArrayList<>(2);
		double minDST = Double.POSITIVE_INFINITY;

		Point3d currentPt = me.getPos();

		for (int i = 0; i < points.size(); i++) {
			Point3d nextPt = points.get(i);
			// Duplicates are judged in the xy plane only.
			if (theUtil.eq0(lenSq2d(currentPt, nextPt), 1e-12))
				// get rid of duplicates
				continue;
			double DST = Inter3D.distSqToNearestPtOnLineSeg(currentPt, nextPt, hepos);
			// Keeps every segment tied within 1e-12 for the nearest squared distance to his
			// position.
			int compare = theUtil.compare(DST, minDST, 1e-12);
			if (compare <= 0) {
				if (compare < 0) {
					minDST = DST;
					segs.clear();
				}
				segs.add(new Point3d[] { currentPt, nextPt });
			}
			currentPt = nextPt;
		}

		if (segs.isEmpty())
			return null;

		// Among tied segments, the one most aligned or anti-aligned with his tangent is used, with
		// its sign kept.
		double maxTanDot = 0;
		if (segs.size() == 1) {
			Point3d[] seg = segs.get(0);
			Vector3d seekTan = Util3D.vector(seg[0], seg[1]);
			seekTan.normalize();
			maxTanDot = seekTan.dot(pathTan2);
		}
		else {
			// find one with max dot product, use that
			double maxAbsTanDot = Double.NEGATIVE_INFINITY;
			Vector3d segDir = new Vector3d();
			for (int i = 0; i < segs.size(); i++) {
				Point3d[] seg = segs.get(i);
				segDir.sub(seg[1], seg[0]);
				segDir.normalize();
				double segTanDot = segDir.dot(pathTan2);
				double criticalValue = Math.abs(segTanDot);
				if (criticalValue > maxAbsTanDot) {
					maxAbsTanDot = criticalValue;
					maxTanDot = segTanDot;
				}
			}
			if (Double.isInfinite(maxAbsTanDot)) {
				// no segment gave a usable dot product; shouldn't happen in
				// practice
				return null;
			}
		}

		// Counterflow when his tangent opposes my nearest path segment.
		return theUtil.lt0(maxTanDot, 1e-9);
	}

	/**
	 * Squared distance ignoring z.
	 */
	private static double lenSq2d(Point3d p1, Point3d p2) {
		double dx = p2.x - p1.x;
		double dy = p2.y - p1.y;
		return dx * dx + dy * dy;
	}

	private static Object getGoal(OccAgent o) {
		List<?> list = o.getOcc().goal;
		int goalIx = o.getGoalIx();
		if (goalIx < 0 || goalIx >= list.size())
			return null;
		return list.get(goalIx);
	}

	/**
	 * Null for a missing or zero-length tangent, otherwise unit length; callers read null as
	 * having no path.
	 */
	private static Vector3d getNormalizedPathTan(IParametric3D pathCurve) {
		if (pathCurve == null)
			return null;
		Vector3d pathTan = pathCurve.getTangent(0.0);
		double d = pathTan.lengthSquared();
		if (d == 0)
			return null;
		pathTan.scale(1.0 / Math.sqrt(d));
		return pathTan;
	}

	public static class FreePassResult {
		public final boolean freePass;
		public final OccAgent avoidOcc;

		private FreePassResult(boolean b, OccAgent o) {
			freePass = b;
			avoidOcc = o;
		}

		public static FreePassResult noPass(OccAgent o) {
			return new FreePassResult(false, o);
		}

		public static FreePassResult pass() {
			return new FreePassResult(true, null);
		}
	}
}
