/*
 * Seek steers an occupant along the route given by a PathFollow, which it builds from the path
 * planner and hands door crossings and seek-curve generation to. Its seek speed comes from the
 * parent unless SEEKSPEED_CURVATURE is set. In that case the path ahead within the current
 * stopping distance is sampled into a polyline, each turn is given a corner radius and a top
 * corner speed, and the slowest speed allowing every corner to be reached in time is used.
 */
package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.awt.Shape;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Line2D;
import java.awt.geom.QuadCurve2D;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Spline3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/**
 * An implementation of the seek phase. Seek (alone) will try to make the AI seek
 * the path as fast as possible.
 */
public class Seek extends ASeek {
	static final long serialVersionUID = 1L;
	private final PathFollow d_pathFollow;

	public Seek(KB kb, OccAgent oa, IPathPlanner pp, boolean arrive) {
		super(kb, oa, arrive);
		d_pathFollow = new PathFollow(kb, oa, pp);
	}
	
	@Override public void doorCrossed(double simTime, OccAgent oa, DoorQueue closedDoor) {
		d_pathFollow.getPathPlanner().doorCrossed(simTime, oa, closedDoor);
	}

	@Override public PathFollow getPathFollow(OccAgent oa) {
		return d_pathFollow;
	}
	
	@Override public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException {
		return InvSteerUtil.generateSeekCurve(kb, oa, d_pathFollow);
	}
	
	@Override protected double calcSeekSpeed(KB kb, OccInfo occInfo, IParametric3D path) {
		if (SEEKSPEED_CURVATURE) return calcSeekSpeedCurvature(kb, occInfo, path);
		return super.calcSeekSpeed(kb, occInfo, path);
	}
	
	private static final boolean SEEKSPEED_CURVATURE = false;
	
	/**
	 * Starts at the cached maximum speed and can only lower it, never raise it.
	 */
	private double calcSeekSpeedCurvature(KB kb, OccInfo occInfo, IParametric3D seekCurve) {
		final OccAgent oa = occInfo.oa;
		
		Vector3d v = new Vector3d(oa.getVel());
		v.z = 0;
		Vector3d tan = seekCurve.getTangent(0);
		tan.z = 0;
		Util.safeNormalize(tan, 1e-09);

		double speed = occInfo.cache.maxVel;
		
		double a = oa.getMaxStartAccel(kb);
		double curVel = occInfo.cache.currVel;
		// -- this is the stopping distance if you were to maximally decelerate right now.
		double stopDist = OccAgent.calcStopDist(curVel, a);
		
		// Sample the path ahead within the stopping distance.
		List<Point3d> points = new ArrayList<>();
		// Points are sampled up to stopDist ahead; the assertion matters because the curved branch
		// reads points.get(0).
		d_pathFollow.getSeekPoints(kb, oa.getPos(), stopDist, true, true, points);
		assert !points.isEmpty();

		// A straight curve measures every sample from the current position at distance 0.
		// Otherwise the seek curve itself is checked first, then the path beyond its first point,
		// with distances offset by the straight-line gap to that point.
		if (seekCurve.isLinear()) {
			double v1 = getMinVel(kb, occInfo, a, curVel, oa.getPos(), 0, points);
			if (v1 < speed) speed = v1;
		} else {
			// 1. From current point to first path point. To curvature.
			double v1a = getMinVel(kb, occInfo, a, curVel, seekCurve);
			
			// 2. From first path point to the rest.
			double v1b = getMinVel(kb, occInfo, a, curVel, points.get(0), oa.getPos().distance(points.get(0)),
					points.subList(1, points.size()));
			
			double v1 = Math.min(v1a, v1b);
			if (v1 < speed) speed = v1;
		}
		// A more complex model would take into account curvature change, too.
		
		return speed;
	}

	/**
	 * @param occInfo
	 * @param a
	 * @param curVel
	 * @param seekCurve
	 */
	private static double getMinVel(KB kb, OccInfo occInfo, double a, double curVel, IParametric3D seekCurve) {
		OccAgent oa = occInfo.oa;
		// A quadratic is rebuilt as a cubic whose first control point sits 0.01 along the current
		// horizontal heading, so the curve leaves in the direction the agent already moves; its C2
		// and end point P2 are kept.
		if (seekCurve instanceof Spline3D.Quadratic) {
			// Make slightly more linear
			final Spline3D.Quadratic c = (Spline3D.Quadratic) seekCurve;
			Vector3d sp = new Vector3d(occInfo.oa.getVel());
			sp.z = 0;
			Util.safeNormalize(sp, 1e-09);
			sp.scale(0.01);
			
			Point3d c1 = Util3D.add(oa.getPos(), sp);
			Point3d c2 = c.getC2();
			Point3d dest = c.getP2();
			seekCurve = Util.newCurve(oa.getPos(), c1, c2, dest);
		}
		List<Point3d> pts = new ArrayList<>(15);
		// Samples t = 1/15 up to 1; t = 0 is left out because the current position is passed as
		// the start point.
		for (int i = 0; i < 15; i++) pts.add(seekCurve.get((i+1)/15d));
		return getMinVel(kb, occInfo, a, curVel, oa.getPos(), 0, pts);
	}
	
	/**
	 * Only x and y are kept; any curve type other than quadratic or cubic becomes the straight
	 * line from t = 0 to t = 1.
	 */
	private static Shape toShape(IParametric3D seekCurve) {
		Shape shape;
		if (seekCurve instanceof Spline3D.Quadratic) {
			Spline3D.Quadratic c = (Spline3D.Quadratic) seekCurve;
			shape = new QuadCurve2D.Double(c.getP1().x, c.getP1().y, c.getC1().x, c.getC1().y, c.getP2().x, c.getP2().y);
		} else if (seekCurve instanceof Spline3D.Cubic) {
			Spline3D.Cubic c = (Spline3D.Cubic) seekCurve;
			shape = new CubicCurve2D.Double(c.getP1().x, c.getP1().y, c.getC1().x, c.getC1().y, c.getC2().x, c.getC2().y, c.getP2().x, c.getP2().y);
		} else {
			Point3d p1 = seekCurve.get(0);
			Point3d p2 = seekCurve.get(1);
			shape = new Line2D.Double(p1.x, p1.y, p2.x, p2.y);
		}
		return shape;
	}

	/**
	 * @param occInfo
	 * @param a Acceleration value.
	 * @param curVel Current velocity.
	 */
	private static double getMinVel(KB kb, OccInfo occInfo,
			double a, double curVel, Point3d startPt, double startDist, List<Point3d> points) {
		OccAgent oa = occInfo.oa;
		final double occRadius = oa.getRadius();
		Vector3d lastDir = new Vector3d();
		Vector3d curDir = new Vector3d();
		double minVel = occInfo.cache.maxVel;
		
		double lastLen = 0;
		double curLen;
		Vector3d nudge = new Vector3d();
		double dist = startDist;
		Point3d lp = startPt;
		// The last point is only ever a segment end, never a corner. Segments shorter than 1e-06
		// are skipped without advancing lp or dist, so duplicate points form no corner.
		for (int i = 0; i < points.size()-1; i++) {
			Point3d p = points.get(i);
			
			if (lastLen == 0) {
				double firstLen = vectorN(p, lp, lastDir);
				if (theUtil.eq0(firstLen, 1e-06)) continue;
				lastLen = firstLen;
			}
			
			curLen = vectorN(p, points.get(i+1), curDir);
			if (theUtil.eq0(curLen, 1e-06)) continue;
			
			dist += lastLen;
			
			// lastDir points back to the previous point, so for a straight run nudge is zero and
			// angle is 0. Angle equals 1 plus the cosine between the two directions: a 90 degree
			// turn gives angle 1, len about 1.414, and actualRad about 1.414 times pushWallRad.
			nudge.add(curDir, lastDir);
			double len = nudge.length();
			double angle = curDir.dot(nudge);
			if (!theUtil.gt0(angle, 1e-06)) {
				// No turn
			} else {
				// Turn
				
				double maxCornerSpeed;
				
				// Corner radius, limited by the occupant radius and half of each segment.
				double pushWallRad = Math.min(occRadius, Math.min(0.5*curLen, 0.5*lastLen));
				double actualRad = pushWallRad * len / angle;
				
				// Speed at which centripetal acceleration a is reached on that radius, e.g. a = 1
				// and actualRad = 0.354 give about 0.59.
				maxCornerSpeed = Math.sqrt(a*actualRad);

				// InvSteerUtil.getMaxVel is given the current speed, the corner speed and the path
				// distance to the corner; the lowest result over all corners is returned.
				if (maxCornerSpeed <= occInfo.cache.maxVel) {
					double v = InvSteerUtil.getMaxVel(kb, occInfo, curVel, maxCornerSpeed, dist);
					if (v < minVel) minVel = v;
				}
			}
			
			lastLen = curLen;
			lp = p;
			// Reversed so it again points from the next corner back toward p.
			lastDir.negate(curDir);
		}
		
		return minVel;
	}
	
	/**
	 * Writes the normalised vector from p1 to p2 into vecOut; callers treat the return value as
	 * the segment length.
	 */
	private static double vectorN(Point3d p1, Point3d p2, Vector3d vecOut) {
		vecOut.sub(p2, p1);
		return Util.safeNormalize(vecOut, 1e-09);
	}
}
