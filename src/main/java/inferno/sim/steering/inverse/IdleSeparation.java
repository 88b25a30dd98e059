/*
 * Builds a separation move that pushes an agent away from nearby agents whose edge-to-edge gap
 * falls inside a priority-dependent separation distance. calcMove scans the sensed near agents and
 * filters them through getSepDist and shouldSeparate. It sums one push per remaining agent from
 * getMoveVec, projects the total onto the agent's floor triangle and slides it against walls. The
 * result pairs that vector with a distance, or null with infinity when nothing pushes.
 * Contributing agents are collected in a list that init empties before delegating to the base
 * class.
 */
package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.geom.Util;
import inferno.geom.WallSlider;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class IdleSeparation extends ASeparationCalc {
	
	static final long serialVersionUID = 1L;

	/**
	 * calcMove adds each agent that contributed a push. The getter hands out this same list, so
	 * callers see it change on the next init or calcMove.
	 */
	private final List<OccAgent> d_influencingOccs = new ArrayList<>();
	private final boolean d_forceSep;
	private final double d_sepDist;

	
	public IdleSeparation(KB kb, OccAgent oa, boolean forceSep) {
		this(forceSep, oa.getComfortDist(kb));
	}
	
	public IdleSeparation(boolean forceSep, double sepDist) {
		d_forceSep = forceSep;
		d_sepDist = sepDist;
	}

	public double getSepDist() {
		return d_sepDist;
	}
	
	public List<OccAgent> getInfluencingOccs() {
		return d_influencingOccs;
	}
	
	@Override
	public void init(KB kb, WallSlider ws, OccInfo info, SeekInfo seekInfo, Senses senses) {
		d_influencingOccs.clear();
		super.init(kb, ws, info, seekInfo, senses);
	}

	public double getSensingRadius(KB kb, OccInfo info) {
		// The radius takes the larger of the fixed and comfort distances because getSepDist may
		// pick either.
		return Math.max(d_sepDist, info.oa.getComfortDist(kb)) + info.radius;
	}

	@Override
	protected Pair<Vector3d, Double> calcMove(KB kb, WallSlider ws, OccInfo myInfo, SeekInfo seekInfo, Senses senses) {
		// The tangent at the start of the seek curve is the current heading. Its flat x/y copy
		// feeds the behind test in shouldSeparate.
		Vector3d mySeekDir = seekInfo.seekCurve.getTangent(0.0);
		mySeekDir.normalize();
		Vector2d mySeekDir2 = new Vector2d(mySeekDir.x, mySeekDir.y);
		
		Point2d myPos = getPos2d(myInfo.oa);
		
		double minDist = Double.MAX_VALUE;
		int move_count = 0;
		Vector2d moveTotal = new Vector2d(0, 0);
		for (OccAgent other : senses.getNearOccs(myInfo)) {
			
			double sepDist = getSepDist(kb, myInfo, seekInfo, other, d_sepDist);
			if (sepDist == 0.0) continue;
			
			Point2d otherPos = getPos2d(other);
			// This is the gap between bodies, not centers. Centers 1.0 apart with radii 0.25 and
			// 0.3 give 0.45, and overlapping bodies give a negative value.
			double d = myPos.distance(otherPos) - myInfo.radius - other.getCollisionRadius();
			if (d >= sepDist) continue;

			if (!shouldSeparate(kb, myInfo, myPos, seekInfo, mySeekDir2, other, otherPos, d)) continue;
			
			Vector2d moveVec = getMoveVec(kb, myInfo, myPos, other, otherPos, d, sepDist);
			if (moveVec == null) continue;
			moveTotal.add(moveVec);
			move_count++;
			
			d_influencingOccs.add(other);
			if (d < minDist)
				minDist = d;
		}

		if (move_count > 0) {
			// This is the average push length, not the length of the average. Same-direction
			// pushes of 0.3 and 0.1 give 0.4/2 = 0.2, while equal opposing pushes cancel and fall
			// to the zero result below.
			double dist = moveTotal.length()/move_count;
			Vector3d moveVec = Util.projectAlongZ(myInfo.oa.getOcc().tri.plane, new Vector3d(moveTotal.x, moveTotal.y, 0.0));
			if (moveVec.lengthSquared() > 0.0) {
				
				// If sliding leaves nothing, the agent is pinned and reports no move.
				moveVec = ws.slide(moveVec, true);
				if (moveVec.lengthSquared() == 0.0)
					return new Pair<Vector3d, Double>(null, Double.POSITIVE_INFINITY);
				
				// A push that carries the agent forward along its seek direction gets infinite
				// distance unless testNearHit finds an agent within separation distance along it.
				if (seekInfo.seeking && moveVec.dot(mySeekDir) > 0.0 && !testNearHit(kb, myInfo, seekInfo, mySeekDir, senses, moveVec))
					dist = Double.POSITIVE_INFINITY;
				
				// Average pushes of 0.02 or less are dropped, giving the zero-move result, unless
				// some gap is under 0.02.
				if ((minDist < 0.02 || dist > 0.02)) {

					dist = myInfo.oa.getOcc().tri.project2dLength(dist);
					return new Pair<Vector3d, Double>(moveVec, dist);
				}
			}
			
			return new Pair<Vector3d, Double>(new Vector3d(0.0, 0.0, 0.0), 0.0);
		}
		
		return new Pair<Vector3d, Double>(null, Double.POSITIVE_INFINITY);
	}

	/**
	 * Test whether we should try to separate from the other walker at all.
	 */
	private boolean shouldSeparate(KB kb, OccInfo myInfo, Point2d myPos, SeekInfo seekInfo, Vector2d mySeekDir2, OccAgent other, Point2d otherPos, double dist) {
		// Equal priority is not rejected here and falls through to the tests below.
		int priorDiff = InvSteerUtil.compare(kb, myInfo, other);
		if (priorDiff < 0) return false; // lower priority, don't separate
		
		// is other agent loosely 'behind' me in seeking space?
		if (!d_forceSep && seekInfo.seeking && Util2D.vector(myPos, otherPos).dot(mySeekDir2) < 0.0)
			return false; // seeing other directly behind me, don't separate
		
		// At equal priority without forcing, only the waiting case or the theUtil.le0 test on the
		// gap with 0.01 starts a push.
		return d_forceSep || // forcing separation
				priorDiff > 0 || // higher priority
				(myInfo.oa.isWaiting() && !other.isWaiting()) || // I'm waiting
				theUtil.le0(dist, 0.01); // I'm close
	}
	
	static public double getSepDist(KB kb, OccInfo myInfo, SeekInfo seekInfo, OccAgent other, double defSepDist) {
		if (InvSteerUtil.compare(kb, myInfo, other) <= 0) return defSepDist;
	
		return myInfo.oa.getComfortDist(kb);
	}
	
	static private Vector2d getMoveVec(KB kb, OccInfo myInfo, Point2d myPos, OccAgent other, Point2d otherPos, double dist, double sepDist) {

		Vector2d otherToMe2 = Util2D.vectorN(otherPos, myPos);
		// By default the push is radial, just long enough to restore the separation gap.
		double moveDist = sepDist - dist;
		
		if (!other.isWaiting()) {
			
			Vector2d avoidDirN = toDir2d(getAvoidDir(kb, other, myInfo.priority));
			
			// A zero avoid direction gives a zero dot product here, so the radial push is kept.
			if (avoidDirN.dot(otherToMe2) > 0.0) {
				
				// target is going wrong way past me, move perpendicular instead

				double dist2 = Math.sqrt(Inter2D.distSqToNearestPtOnLine(otherPos.x, otherPos.y, avoidDirN.x, avoidDirN.y, myPos.x, myPos.y));
				moveDist = Math.max(0.0, myInfo.radius + other.getCollisionRadius() + sepDist - dist2);
				if (moveDist == 0.0) return null;
				
		        double sign = Util2D.cross(otherToMe2, avoidDirN);
		        if (sign == 0.0)
		            sign = 1.0;

		        otherToMe2.set(avoidDirN.y*sign, -avoidDirN.x*sign);
		        otherToMe2.normalize();
			}
		}
		otherToMe2.scale(moveDist);
		return otherToMe2;
	}
	
	static private Vector3d getAvoidDir(KB kb, OccAgent other, double myPrior) {
		// When this level comparison is non-negative, a slow other gives a zero direction.
		// Otherwise its velocity is used if theUtil.gt0 passes with 0.1, and every remaining case
		// falls back to its seek heading.
		if (OccPriority.compareLevels(myPrior, other.getPriority(kb)) >= 0) {
			// same priority or lower, don't separate with waiting or slow other
			if (other.getVel().length() < OccAgent.getMaxVel(kb, other.getOcc())*0.1)
				return GeomConstants.VEC3D_ZERO;
		} else {
			// other is higher priority then me
			if (theUtil.gt0(other.getVel().length(), 0.1))
				return other.getVel();
		}
		
		return other.getSeekCurve().getTangent(0.0);
	}

	/**
	 * The position where the other walker would come to a stop at his max stop acceleration.
	 */
	static private Point3d calcStopPos(KB kb, OccAgent other) {
		double stopDist = OccAgent.calcStopDist(other.getVel().length(), other.getMaxStopAccel(kb));
		Vector3d stopPos = other.getVel();
		if (stopPos.lengthSquared() > 0.0)
			stopPos.normalize();
		stopPos.scale(stopDist);
		return Util3D.add(other.getPos(), stopPos);
	}
	
	static private Vector2d toDir2d(Vector3d v) {
		Vector2d out = new Vector2d(v.x, v.y);
		double len = out.lengthSquared();
		if (len > 0.0) out.scale(1/Math.sqrt(len));
		return out;
	}
	
	private static Point2d getPos2d(OccAgent oa) {
		return toP2d(oa.getPos());
	}
	
	private static Point2d toP2d(Point3d pos) {
		return new Point2d(pos.x, pos.y);
	}
	
	private boolean testNearHit(KB kb, OccInfo myInfo, SeekInfo seekInfo, Vector3d myTangent, Senses senses, Vector3d moveVec) {
		List<Pair<OccAgent, Double>> nearHits = new ArrayList<Pair<OccAgent, Double>>();
		senses.senseNearestOccHits(kb, myInfo, moveVec, nearHits);
		if (nearHits.isEmpty())
			return false;
		
		Pair<OccAgent, Double> nearHit = nearHits.get(0);
		// The first hit's value, scaled by my cached max velocity, is compared with that agent's
		// separation distance.
		double minDist = nearHits.get(0).v2 * myInfo.cache.maxVel;
		double occSepDist = getSepDist(kb, myInfo, seekInfo, nearHit.v1, d_sepDist);
		// hit is within the separation distance
		return minDist <= occSepDist;
	}
}
