package inferno.sim.steering.inverse;

import inferno.data2.Occupant;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/**
 * Tries to keep the AI from getting close to walls, by keeping a certain distance from them.
 */
public class SeekWallSeparation implements Serializable {
	static final long serialVersionUID = 1L;

	private final double d_maxSpeed;
	private final Vector2d d_preferredDir2d;
	
	public SeekWallSeparation(KB kb, OccInfo occInfo, SeekInfo seekInfo, Senses senses) {
		d_maxSpeed = OccAgent.getMaxVel(kb, occInfo.oa.getOcc());
		
		Vector3d preferred = seekInfo.seekCurve.getTangent(0);
		Util3D.safeNormalize(preferred, 1e-09);
		d_preferredDir2d = new Vector2d(preferred.x, preferred.y);
		Util2D.safeNormalize(d_preferredDir2d, 1e-09);
	}
	
	/**
	 * Sensing reaches the body radius plus the boundary layer plus the distance covered during the
	 * reaction time at current speed.
	 */
	public static double getWallSensingRadius(KB kb, OccInfo occInfo, double sensingFOV) {
		double extra = occInfo.cache.currVel * occInfo.oa.getOcc().reacTime;
				// more sense radius while we're in our decel period
		
		return occInfo.oa.getRadius()
				+ InvSteerUtil.getBoundaryLayer(kb, occInfo)
				+ extra;
	}
	
	/**
	 * @param kb KB
	 * @param occInfo OccInfo
	 * @param senses Senses
	 * @param seekInfo SeekInfo
	 * @param guess Guess direction, or null if not guess e.g. when looking at the stopping cost.
	 * @return Cost in the form {cost, maxVel} to put in a VelPlan.
	 */
	public double[] getCost(KB kb, OccInfo occInfo, Senses senses,
			SeekInfo seekInfo, Vector3d guess) {
		Occupant occ = occInfo.oa.getOcc();
		
		final Point3d loc;
		final Vector2d dir;
		if (guess == null) {
			loc = occ.loc;
			dir = d_preferredDir2d;
			if (dir.lengthSquared() == 0) {
				// No preferred direction here.
				return new double[] { 0, occInfo.cache.maxVel };
			}
		} else {
			dir = new Vector2d(guess.x, guess.y);
		
			// This catches 0 acc guess.
			if (Util2D.safeNormalize(dir, 1e-09) == 0) {
				return new double[] { 0, occInfo.cache.maxVel };
			}
			
			// Guesses against the preferred direction get full cost, as in the occupant
			// separation.
			if (theUtil.le0(dir.dot(d_preferredDir2d), -1e-06)) {
				// Going in the opposite direction for ping pong. Bad!
				return new double[] { 1, occInfo.cache.maxVel };
			}
			
			double dt = occ.reacTime;	// seconds;
			loc = Util3D.add(occ.loc, Util3D.scale(guess, occInfo.cache.maxVel*dt));
					// predicted position after the reaction time using guessed vel
		}
		
		List<WingedEdge> nearWalls = senses.getNearWalls(kb, occInfo);
		
		double bl = InvSteerUtil.getBoundaryLayer(kb, occInfo);
		double closeRad = bl + occInfo.oa.getRadius();
		
		// 1. Find the nearest wall within closeRad that isn't behind us.
		double minDistSq = closeRad*closeRad;
		WingedEdge firstHitEdge = null;
		final Vector3d vec = new Vector3d();
		for (int i = 0, s = nearWalls.size(); i < s; i++) {
			WingedEdge e = nearWalls.get(i);
			Point3d p1 = e.v1().p;
			Point3d p2 = e.v2().p;
			double distSq = Inter2D.distSqToNearestPtOnLineSeg(p1.x, p1.y, p2.x, p2.y, loc.x, loc.y);
			if (distSq >= minDistSq) continue;
			vec.sub(Util3D.linesegPoint(p1, p2, Inter2D.nearestTOnLineSeg(loc.x, loc.y, p1.x, p1.y, p2.x, p2.y)), loc);
			// Walls whose nearest point lies behind the heading are ignored, so one can still move
			// away from a wall just passed.
			if (vec.x * dir.x + vec.y * dir.y < -1e-06) continue;
			minDistSq = distSq;
			firstHitEdge = e;
		}
		
		if (firstHitEdge == null) {
			// no close edge
			return new double[] { 0, occInfo.cache.maxVel };			
		}
		
		// 2. Reduce minDistSq by radius to give us the desired factor
		double factor = Math.max(0, Math.sqrt(minDistSq) - occInfo.oa.getRadius());

		double POWER = 2;
		
		// Cost falls linearly with the distance from the wall and reaches 0
		// at the edge of the boundary layer.
		double cost = Util.clampT(1/(POWER-1) + -1 / (bl*(POWER-1)) * factor, 0, 1.25);
		
		return new double[] { cost, occInfo.cache.maxVel };
	}
}
