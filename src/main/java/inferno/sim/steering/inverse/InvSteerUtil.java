/*
 * Static helpers shared by the inverse steering calculations. They clamp costs, fan candidate move
 * directions by rotating about the floor normal, build a flat seek curve toward the planned seek
 * point, and limit speeds by start and stop acceleration. Priority comparisons consult the other
 * agent's raised-priority filter from its last steer's metadata, with a default fallback. Density
 * helpers map agents and wall points in front of me into Fruin space and keep the largest density
 * found.
 */
package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.GoalUtil;
import inferno.data2.ai.ISeekGoal;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;
import inferno.sim.steering.SteerUtil;

import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class InvSteerUtil {

	/**
	 * This is the fallback when an agent's last steer carries no InvSteerMeta; its filter rejects
	 * every agent.
	 */
	private static final InvSteerMeta DEF_META = new InvSteerMeta(0.0, 0.0, Filters.rejectAll());
	
	public static double clampCost(double cost) {
		// Values are clamped into [0, 1]. NaN fails both tests and is returned unchanged.
		if (cost > 1)
			cost = 1;
		else if (cost < 0)
			cost = 0;
		return cost;
	}
	
	/**
	 * Generate move directions using the given dir rotated by each of the given offsets.
	 */
	public static Vector3d[] generateSampleDirs(KB kb, OccAgent myOcc, Vector3d dir, double[] offsets) {
		
		TriPoint myTP = myOcc.getLoc();
		// The direction is projected onto the floor triangle's plane along Z, then each offset
		// rotates it about the triangle normal.
		Vector3d W = Util.projectAlongZ(myTP.tri.plane, dir);
		
		AxisAngle4d aa = new AxisAngle4d();
		Matrix3d m = new Matrix3d();

		Vector3d[] sampleDirs = new Vector3d[offsets.length];

		for (int i = 0; i < offsets.length; i++) {
			double offset = offsets[i];
			Vector3d W2;
			// A NaN offset leaves a null slot. A zero offset stores the projected vector itself,
			// so all zero-offset slots share one instance.
			if (Double.isNaN(offset)) {
				W2 = null;
			} else if (offset == 0.0) {
				W2 = W;
			} else {
				// The axis-angle and matrix are scratch objects overwritten by every rotation.
				W2 = rotateVec(W, myTP.tri.normal, offset, aa, m);
			}

			sampleDirs[i] = W2;
		}

		return sampleDirs;
	}

	public static Vector3d rotateVec(Vector3d W, Vector3d normal, double offsetRot, AxisAngle4d aa, Matrix3d m) {
		aa.set(normal, offsetRot);
		m.set(aa);
		
		Vector3d W2 = new Vector3d();

		m.transform(W, W2);
		
		return W2;
	}

	public static SeekCurve generateSeekCurve(KB kb, OccAgent oa, PathFollow pathFollow) throws LostException {

		// Planning runs before the edge filter and seek point are read.
		pathFollow.planPath(kb, oa);
		
		Predicate<WingedEdge> edgeFilter = pathFollow.getPathPlanner().getTransientEdgeFilter(kb, oa);
		
		TriPoint locT = oa.getLoc();
		
		TriPoint seekPt = pathFollow.getSeekPt();
		// The seek point takes my own z and the predicted direction is flattened, so the curve
		// lies in one horizontal plane, as the assert checks.
		Point3d seekPtP = new Point3d(seekPt.p.x, seekPt.p.y, locT.p.z);

		Vector3d predictDir = SteerUtil.getPredictDir(oa, pathFollow);
		predictDir.z = 0.0;
		Util.safeNormalize(predictDir, 1e-9);

		SeekCurve seekCurve;
		// When already at the seek point, a straight segment is built from my position along the
		// predicted direction.
		if (locT.p.epsilonEquals(seekPtP, 1e-6)) {
			Point3d startP = locT.p;
			Point3d endP = Util3D.add(startP, predictDir);
			LineSeg3D line = new LineSeg3D(startP, endP);
			seekCurve = Util.generateSeekCurve(kb, oa, line, edgeFilter);
		} else {
			
			final double imp = 0.391;
			double dist = seekPtP.distance(locT.p);
			// The middle point sits back from the seek point against the predicted direction by
			// 0.391 of the distance, capped at twice my radius. With radius 0.25, a distance of
			// 1.0 gives 0.391 and a distance of 5.0 gives 0.5.
			double offset = Math.min(dist * imp, oa.getRadius() * 2);

			Point3d p0 = locT.p;
			Point3d p2 = seekPtP;
			Point3d p1 = Util3D.sub(seekPtP, Util3D.scale(predictDir, offset));
			assert theUtil.eq(p0.z, p1.z, 1e-6) && theUtil.eq(p0.z, p2.z, 1e-6);
			seekCurve = Util.generateSeekCurve(kb, oa, Util.newCurve(p0, p1, p2), edgeFilter);
		}

		return seekCurve;
	}

	public static InvSteerMeta getSteerMeta(OccAgent oa) {
		Steer last = oa.getLastSteer();
		return last != null && last.meta instanceof InvSteerMeta ? (InvSteerMeta)last.meta : DEF_META;
	}
	
	public static double getMaxVelToStop(KB kb, OccInfo info, double dist) {
		return getMaxVelToStop(kb, info, dist, info.cache.currVel);
	}
	
	public static double getMaxVelToStop(KB kb, OccInfo info, double dist, double fromVel) {
		// Zero distance allows no speed. A limit below the current speed means stopping in time is
		// impossible and yields 0; otherwise the cached max velocity caps it.
		if (dist == 0.0) return 0.0;
		double av = info.oa.getMaxStopAccel(kb);
		double maxVel = OccAgent.calcMaxVelToStop(fromVel, av, dist);
		if (maxVel < fromVel)
			// not possible...
			return 0.0;

		return Math.min(maxVel, info.cache.maxVel);
	}
	
	public static double getMaxVel(KB kb, OccInfo myInfo, double mySeekVel, double myStartVel, double dist) {
		if (dist == 0.0) return 0.0;
		
		double ma = myInfo.oa.getMaxStartAccel(kb);
		double av = myInfo.oa.getMaxStopAccel(kb);
		// From standstill with equal start and stop acceleration, the stop-only limit is reused.
		if (myStartVel == 0.0 && ma == av) // from standstill, same as maxVelToStop
			return getMaxVelToStop(kb, myInfo, dist);
		
		double maxVel = OccAgent.calcMaxVel(mySeekVel, myStartVel, ma, av, dist);
		// Unlike getMaxVelToStop, an unreachable limit keeps the start speed instead of returning
		// 0.
		if (maxVel < mySeekVel || maxVel < myStartVel)
			// not possible...
			maxVel = myStartVel;
		else
			maxVel = Math.min(maxVel, myInfo.cache.maxVel);
		
		return maxVel;
	}
	
	/**
	 * Is other inside my goal space, or do our goals overlap?
	 */
	public static boolean isInGoalSpace(KB kb, OccAgent me, OccAgent other) {
		
		ISeekGoal myGoal = me.getCurrentSeekGoal();
		ISeekGoal otherGoal = other.getCurrentSeekGoal();
		
		// Being inside my goal counts as true without consulting GoalUtil.
		if (!myGoal.contains(other.getLoc()))
			return GoalUtil.overlap(kb, me, myGoal, other, otherGoal);
		else
			return true;
	}
	
	public static boolean isLeavingGoalSpace(KB kb, OccAgent oa, OccAgent other) {
		ISeekGoal myGoal = oa.getCurrentSeekGoal();
		ISeekGoal otherPrevGoal = other.getPreviousSeekGoal();
		assert otherPrevGoal != null;		
		// This requires the other to have a previous goal and is true when that goal overlaps my
		// current one.
		if (GoalUtil.overlap(kb, oa, myGoal, other, otherPrevGoal)) {
			return true;
		}
		return false;
	}
	
	public static int compare(KB kb, OccInfo myInfo, OccAgent other) {
		// Callers treat a negative result as me having lower priority. Each side's level is passed
		// with its raised-priority filter.
		return OccPriority.compare(myInfo.oa, myInfo.priority, myInfo.raisedPriorityFilter, other, other.getPriority(kb), getRaisedPriorityFilter(other));
	}
	
	public static Predicate<OccAgent> getRaisedPriorityFilter(OccAgent oa) {
		return getSteerMeta(oa).raisedPriorityFilter;
	}
	
	public static class DensityResult {
		/**
		 * Holds the highest density found and the agent producing it, or zero and null when
		 * nothing qualifies.
		 */
		public double density;
		public OccAgent occ;
		
		public DensityResult() {
			this(0.0, null);
		}
		
		public DensityResult(double density, OccAgent occ) {
			this.density = density;
			this.occ = occ;
		}
	}

	public static DensityResult getDensityFromSpacing(KB kb, OccInfo myInfo, Point3d myPt, Vector2d myDirN, List<Pair<OccAgent, Point3d>> lowerNear) {
		DensityResult result = new DensityResult();
		
		Point2d posF = new Point2d();
		Vector3d posDiff = new Vector3d();
		
		int size = lowerNear.size();
		for (int i = 0; i < size; i++) {
			Pair<OccAgent, Point3d> occLoc = lowerNear.get(i);
			
			// Agents outranking me are skipped, as are points more than 1e-6 behind the line
			// through me across my heading. Points exactly abreast still count.
			if (compare(kb, myInfo, occLoc.v1) < 0) // skip when I'm of lower priority
				continue;
		
			Point3d otherPt = occLoc.v2;
			
			posDiff.sub(otherPt, myPt);
			if (posDiff.x * myDirN.x + posDiff.y * myDirN.y < -1e-6) // only front half
				continue;
	
			// The point is mapped into Fruin space relative to my position and heading, and only
			// the maximum density is kept; an empty list gives 0 and null.
			KnownFuncs.toFruinSpace(myPt, myDirN, otherPt, posF);
			double density = KnownFuncs.getFruinDensity(posF.x, posF.y);
	
			if (density > result.density) {
				result.density = density;
				result.occ = occLoc.v1;
			}
		}
		
		return result;
	}
	
	public static double getBoundaryLayer(KB kb, OccInfo myInfo) {
		return myInfo.oa.getOcc().boundaryLayer;
	}
	
	public static double getDensityFromWalls(KB kb, OccInfo myInfo, Point3d myPt, Vector2d myDirN, List<WingedEdge> walls) {
		
		double d = getBoundaryLayer(kb, myInfo);
		// A wall counts only when its nearest point lies within my radius plus the boundary layer.
		// The comparison is squared to avoid a square root.
		double senseDist = d + myInfo.oa.getRadius();
		double senseDist2 = senseDist * senseDist;
		
		double maxDensity = 0.0;
		
		Point2d posF = new Point2d();

		Vector3d posDiff = new Vector3d();
		
		int size = walls.size();
		for (int i = 0; i < size; i++) {

			WingedEdge e = walls.get(i);
			Point3d v1 = e.v1().p;
			Point3d v2 = e.v2().p;

			if (Inter2D.distSqToNearestPtOnLineSeg(v1.x, v1.y, v2.x, v2.y, myPt.x, myPt.y) > senseDist2)
				continue;

			double t = Inter2D.nearestTOnLineSeg(myPt.x, myPt.y, v1.x, v1.y, v2.x, v2.y);
			// The nearest point on the segment stands for the wall and faces the same front-half
			// test as agents.
			Point3d wallPt = Util3D.linesegPoint(v1, v2, t);

			posDiff.sub(wallPt, myPt);
			if (posDiff.x * myDirN.x + posDiff.y * myDirN.y < -1e-6) // only front half
				continue;
			
			// push the wall point further away by its current distance from me
			posDiff.sub(wallPt, myPt);
			// For example, a wall point 0.3 away becomes 0.6 away before the density lookup.
			posDiff.normalize();
			posDiff.scale(myPt.distance(wallPt));
			wallPt.add(posDiff);

			KnownFuncs.toFruinSpace(myPt, myDirN, wallPt, posF);
			double density = KnownFuncs.getFruinDensity(posF.x, posF.y);

			if (density > maxDensity) {
				maxDensity = density;
			}
		}
		
		// Returns 0 when the list is empty or no wall is both close and in front.
		return maxDensity;
	}
}
