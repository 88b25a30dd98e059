package inferno.sim.steering.inverse;

import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Seeks to avoid being too close to other occupants,
 * by predicting future close occupants over a fixed period of time,
 * also taking into account their crowd densities.
 */
public class SeekSeparation implements Serializable {
	static final long serialVersionUID = 1L;

	/**
	 * Neighbour positions are predicted once, one reaction time ahead, and reused for every guess.
	 */
	private final List<Pair<OccAgent,Point3d>> d_nearOccPredictPositions;
	private final double d_maxSpeed;
	private final Vector2d d_preferredDir2d;
	
	/** If not null, indicates the stopped state's cost. */
	private transient double d_cachedStopCost[] = null;
	
	public SeekSeparation(KB kb, OccInfo occInfo, SeekInfo seekInfo, Senses senses) {
		d_maxSpeed = OccAgent.getMaxVel(kb, occInfo.oa.getOcc());
		
		Vector3d preferred = seekInfo.seekCurve.getTangent(0);
		Util3D.safeNormalize(preferred, 1e-09);
		d_preferredDir2d = new Vector2d(preferred.x, preferred.y);
		Util2D.safeNormalize(d_preferredDir2d, 1e-09);
		
		Collection<OccAgent> nearOccs = senses.getNearOccs(occInfo);
		d_nearOccPredictPositions = new ArrayList<Pair<OccAgent,Point3d>>();
		double predictTime = occInfo.oa.getOcc().reacTime;
		for (OccAgent nearOcc : nearOccs) {
			d_nearOccPredictPositions.add(new Pair<OccAgent,Point3d>(nearOcc,
					Util3D.add(nearOcc.getPos(), Util3D.scale(nearOcc.getVel(), predictTime))));
		}
	}
	
	/**
	 * @param kb KB
	 * @param occInfo OccInfo
	 * @param senses Senses
	 * @param seekInfo SeekInfo
	 * @param guess Guess direction, or null if not guess e.g. when looking at the stopping cost.
	 * @param hitOccs If not null, write nearest occs we are hitting here.
	 * @return Cost in the form {cost, maxVel} to put in a VelPlan.
	 */
	public double[] getCost(KB kb, OccInfo occInfo, Senses senses,
			SeekInfo seekInfo, Vector3d guess, List<OccAgent> hitOccs) {
		Occupant occ = occInfo.oa.getOcc();
		
		final Point3d loc;
		final Vector2d dir;
		if (guess == null) {
			// The stopped state does not depend on a guess, so its cost is reused.
			if (d_cachedStopCost != null) return d_cachedStopCost;
			loc = occ.loc;
			dir = d_preferredDir2d;
			if (dir.lengthSquared() == 0) {
				// No preferred direction here.
				return new double[] { 0, occInfo.cache.maxVel };
			}
		} else {
			dir = new Vector2d(guess.x, guess.y);
			double len = Util2D.safeNormalize(dir, 1e-09);
		
			// This catches 0 acc guess.
			if (len == 0) {
				return new double[] { 0, occInfo.cache.maxVel };
			}
			
			// Guesses pointing against the preferred direction get full cost regardless of
			// crowding.
			if (theUtil.le0(dir.dot(d_preferredDir2d), -1e-06)) {
				// Going in the opposite direction for ping pong. Bad!
				return new double[] { 1, occInfo.cache.maxVel };
			}
			
			double dt = occ.reacTime;	// seconds;
			// The guess direction is scaled by full speed over the reaction time, so a unit guess
			// with speed 1.3 and reaction 1 s looks 1.3 ahead.
			loc = Util3D.add(occ.loc, Util3D.scale(guess, occInfo.cache.maxVel*dt));
					// predicted position after the reaction time using guessed vel
		}
		
		double maxSpeed = d_maxSpeed;
		
		InvSteerUtil.DensityResult densityResult = InvSteerUtil.getDensityFromSpacing(kb, occInfo, loc, dir,
				d_nearOccPredictPositions);
		OccAgent nearOcc = densityResult.occ;

		double curSpeed = densityResult.density == 0 ? maxSpeed :
			OccAgent.getMaxVel(kb, occ, densityResult.density);
		
		// Cost rises quadratically as crowding slows the occupant: half speed gives cost 0.75,
		// full speed 0.
		double curSpeedNorm = curSpeed / maxSpeed;
		
		double[] cost = new double[] { 1 - curSpeedNorm*curSpeedNorm, occInfo.cache.maxVel };

		if (hitOccs != null && densityResult.occ != null) {
			// You should probably decelerate.
			if (guess != null && d_cachedStopCost == null) {
				// seek stop cost will decide whether to hit occ, too.
				getCost(kb, occInfo, senses, seekInfo, null, null);
			}
			// A neighbour is reported only when moving this way is worse than standing still, and
			// only once.
			if (d_cachedStopCost != null && cost[0] > d_cachedStopCost[0]) {
				if (!hitOccs.contains(nearOcc)) {
					hitOccs.add(nearOcc);
				}
			}
		}
		if (guess == null) d_cachedStopCost = cost;
		return cost;
	}
}
