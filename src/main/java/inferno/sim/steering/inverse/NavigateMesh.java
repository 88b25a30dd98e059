/*
 * Chooses an occupant's velocity and facing by scoring candidate headings with several cost
 * components and keeping the cheapest. steer() reuses the cached Steer until the scheduled update
 * time; otherwise the outer getLowestCostDir builds the occupant's info, sensing radii and Senses,
 * and asks the seek calculator for candidate directions. The inner getLowestCostDir runs each
 * candidate through seek, separation, wall and occupant costs and the additional calculators,
 * summing weighted cost and the lowest speed cap in CostAccum. When the winner makes no forward
 * progress because of other occupants, the outer routine may raise priority or stop colliding with
 * the blockers, and records the outcome in an InvSteerMeta carried by the Steer.
 */
package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Inverse-steering behavior that navigates occupants across a triangular mesh terrain.
 */
public class NavigateMesh implements ISteeringBehavior, Serializable {

    static final long serialVersionUID = 1L;
    
	/**
	 * Once a recorded candidate costs this much or less, the candidate loop stops, so a near-free
	 * default direction wins without the alternates being scored.
	 */
	private static final double LOWCOST_THRESHHOLD = 0.01;
	private static final int HIGH_PRIORITY_GHOST_THRESHOLD = 2;

	/**
	 * Supplies candidate directions, weights, the seek cost and the separation behavior; door
	 * crossings, seek curves and path following are handed straight to it.
	 */
	private ISeekCalc d_seek;
	/**
	 * Extra cost calculators applied to every candidate with weight 1; each may also widen the
	 * occupant sensing radius.
	 */
	private ICostCalc[] d_additionalCalcs;
	/**
	 * Result of the last full evaluation, returned unchanged until d_nextSteerTime; null forces
	 * the next steer() to evaluate.
	 */
	private Steer d_lastSteer = null;
	private double d_nextSteerTime = 0.0;

	/**
	 * With no additional calculators the array is empty and only the built-in components score
	 * directions.
	 */
	public NavigateMesh(ISeekCalc seek, ICostCalc... additional) {
		d_seek = seek;
		d_additionalCalcs = additional;
	}

	@Override
	public void doorCrossed(double currTime, OccAgent oa, DoorQueue door) {
		d_seek.doorCrossed(currTime, oa, door);
	}
    
    @Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException {
    	return d_seek.generateSeekCurve(kb, oa);
    }

    @Override
    public PathFollow getPathFollow(OccAgent oa) {
    	return d_seek.getPathFollow(oa);
    }

    public String getName() {
        return "Inverse-steering Mesh Navigation";
    }
    
    /**
     * d_lastSteer is not cleared here, so the new calculator is first used at the next scheduled
     * update.
     */
    public void setSeekCostCalc(ISeekCalc seeker) {
    	d_seek = seeker;
    }

    private boolean isSteeringDirty(KB kb) {
    	// Dirty when nothing has been computed yet or sim time has reached d_nextSteerTime,
    	// allowing a 1e-6 tolerance.
    	return d_lastSteer == null || theUtil.ge(kb.getCurrentSimTime(), d_nextSteerTime, 1e-06);
    }

    @Override
    public Steer steer(KB kb, OccAgent oa, SeekCurve seekCurve, Predicate<OccAgent> avoidOccFilter) {
    	if (!isSteeringDirty(kb)) return d_lastSteer;
    	
    	Dir dir = getLowestCostDir(kb, oa, seekCurve, avoidOccFilter);
    	double speed = dir.speed;
    	// The chosen direction may be the zero vector when no candidate survived, giving zero
    	// velocity.
    	Vector3d vel = Util3D.scale(dir.dir, speed);
    	assert Util.isValid(vel);
    	Vector3d facing;
    	// A waiting agent faces its motion, or keeps its current facing when it is still.
    	if (oa.isWaiting()) {
    		facing = (vel.lengthSquared() == 0.0)? oa.getDirFacing() : Util3D.normalize(vel);
    	} else {
    		Vector3d seekTan = seekCurve.curve.getTangent(0.0);
    		if (vel.lengthSquared() == 0.0) {
    			facing = seekTan;		// not moving, use seek direction
    		} else if (vel.dot(seekTan) < 0.0) {
    			facing = Util3D.negate(vel);
    		} else {
    			facing = new Vector3d(vel);
    		}
    		// The seek tangent branch is normalized here too, since it need not be unit length.
    		facing.normalize();
    	}
    	
    	// Meta that the KB reports as invalid is dropped and the Steer carries null.
    	InvSteerMeta meta = dir.meta.isValidMeta(kb)? dir.meta : null;
    	// Only the first blocking occupant is passed on to the Steer.
    	OccAgent hitOA = (dir.avoidOccs.length == 0)? null : dir.avoidOccs[0]; 
    	d_lastSteer = new Steer(meta, vel, facing, dir.priority, dir.squeezeFactor, dir.collisionFilter, new OccAgent[] {hitOA});
    	// The next full evaluation is scheduled from the occupant's reaction time; until then
    	// steer() returns the cached result.
    	d_nextSteerTime = oa.calcNextUpdate(kb, oa.getOcc().reacTime);
    	return d_lastSteer;
    }
    
    private Dir getLowestCostDir(KB kb, OccAgent oa, SeekCurve curve, Predicate<OccAgent> avoidOccFilter) {
    	if (KB.DEBUG_STEERING && oa.isSelected()) {
    		System.out.printf("Selected Agent (t=%s):%n", kb.getCurrentSimTime());
    	}
    	
    	// Evaluation starts at a priority lowered from the occupant's own, with a collision filter
    	// accepting everyone and the raised-priority filter carried over from the previous meta.
    	OccInfo info = new OccInfo(
    			oa, oa.getRadius(), 
    			OccPriority.lower(oa.getOcc().priority), Filters.acceptAll(), 
    			InvSteerUtil.getSteerMeta(oa).raisedPriorityFilter, 
    			new OccInfo.CachedData(kb, oa));
    		
    	// init is called with the seek curve before any other d_seek query in this evaluation.
    	d_seek.init(kb, info, curve.curve);

    	IdleSeparation separation = d_seek.getSeparation(kb, oa);
    	// The sensing radius is the largest of the separation, occupant-avoidance and
    	// additional-calculator radii: 1.5, 2.0 and 3.0 give 3.0.
    	double senseRad = separation.getSensingRadius(kb, info);
    	senseRad = Math.max(senseRad, AvoidOccs.getSensingRadius(kb, info, separation.getSepDist()));
    	for (ICostCalc calc : d_additionalCalcs) {
    		double r = calc.getOccSensingRadius(kb, oa);
    		if (r > senseRad)
    			senseRad = r;
    	}
    	final double oaView = d_seek.getSensingFOV(kb, info);
    	// Wall sensing radius depends on the field of view, so it is derived after the view angle.
    	final double wallRad = SeekWallSeparation.getWallSensingRadius(kb, info, oaView);
    	Senses senses = new Senses(kb, oa, curve.curve, curve.wallSlider, avoidOccFilter, oaView, senseRad, wallRad);
    	
    	boolean isSeeking = d_seek.isSeeking(kb, info, curve);
    	SeekInfo seekInfo = new SeekInfo(curve.curve, curve.transientPathFilter, isSeeking);
    	// Separation is initialized after Senses and SeekInfo exist because it takes both; it is
    	// re-initialized below whenever priority or radius changes.
    	separation.init(kb, curve.wallSlider, info, seekInfo, senses);
    	
    	Vector3d[] dirs = d_seek.getSeekDirs(kb, info, seekInfo, separation);
    	Dir bestDir = getLowestCostDir(kb, info, seekInfo, dirs, senses, separation);

    	InvSteerMeta oldMeta = InvSteerUtil.getSteerMeta(oa);
    	// Tries a free pass only when a default direction exists, the best result is stopped or
    	// not moving forward along it (dot at most zero within 1e-9), the earlier raised-priority
    	// start time has been reached, and other occupants were blamed.
    	if (dirs[0] != null && (bestDir.speed == 0.0 || theUtil.le0(bestDir.dir.dot(dirs[0]), 1e-09)) && kb.getCurrentSimTime() >= oldMeta.tRaisedPriorityBegin && bestDir.avoidOccs.length > 0) {
    		// presumably we are blocked by other occs, check for free pass
    		boolean isImmortal = kb.isCycleBreaker(oa);
        	// A cycle breaker is always granted the pass without asking AvoidOccs.
        	AvoidOccs.FreePassResult fpr = isImmortal ? AvoidOccs.FreePassResult.pass() : AvoidOccs.getFreePass(kb, oa, bestDir.avoidOccs, seekInfo);
        	if (fpr.freePass) {
        		// get free pass, try raising priority
        		double prioNext = OccPriority.raise(info.priority);
        		Predicate<OccAgent> collisionFilter = oa.getLastSteer() != null? oa.getLastSteer().collisionFilter : Filters.acceptAll();
        		Predicate<OccAgent> raisedPriorityFilter = getRaisedPriorityFilter(oldMeta, bestDir.avoidOccs);
        		// If the filter carried in accepts everyone and blockers exist, the loop ends by
        		// rejecting the blockers for collisions and scoring again; once the filter is not
        		// reported always-true, the next failed pass leaves the loop.
        		while (true) {
        			// Each retry uses the collision radius at the minimum squeeze factor, so the
        			// agent may fit through narrower gaps.
        			info = new OccInfo(info.oa, info.oa.getOcc().getCollisionRadius(info.oa.getOcc().minSqueezeFactor), 
        			        prioNext, collisionFilter, raisedPriorityFilter, info.cache);
        			separation.init(kb, curve.wallSlider, info, seekInfo, senses);
        			
            		Vector3d[] altDirs = d_seek.getSeekDirs(kb, info, seekInfo, separation);
            		Dir altBestDir = getLowestCostDir(kb, info, seekInfo, altDirs, senses, separation);
            		
            		// Accepted when the raised priority differs from the occupant's own, or the
            		// best alternate moves with a positive component along its default direction.
            		if (oa.getOcc().priority != info.priority || (theUtil.gt0(altBestDir.dir.dot(altDirs[0]), 1e-09) && altBestDir.speed > 0.0)) {
            			// raise priority solves the problem, keep this priority for a heuristically determined duration
            			InvSteerMeta newMeta = new InvSteerMeta(kb.getCurrentSimTime() + oa.getOcc().persistTime, 0.0, 
            			        getRaisedPriorityFilter(oldMeta, bestDir.avoidOccs));
            			return new Dir(altBestDir.dir, altBestDir.speed, altBestDir.priority, 
            					altBestDir.squeezeFactor, altBestDir.avoidOccs, altBestDir.collisionFilter, newMeta);
            		}
            		// Raising did not help but the agent is still inside an earlier raised window,
            		// so it stands still at this level until that window ends.
            		if (oa.getLastSteer() != null && kb.getCurrentSimTime() < oldMeta.tRaisedPriorityEnd) {
            			// raise priority results in stall - keep this priority level for a period of time
            			InvSteerMeta newMeta = new InvSteerMeta(oldMeta.tRaisedPriorityEnd, 0.0, 
            			        getRaisedPriorityFilter(oldMeta, bestDir.avoidOccs));
            			return new Dir(new Vector3d(0.0, 0.0, 0.0), 0.0, 
            					altBestDir.priority, altBestDir.squeezeFactor, 
            					altBestDir.avoidOccs, altBestDir.collisionFilter, newMeta);
            		}
            		if (!Filters.alwaysTrue(collisionFilter) || bestDir.avoidOccs.length <= 0) {
            			break;
            		}
            	    // probably stuck, become a ghost to the blocking occs and retry
            	    if (KB.DEBUG_STEERING) {
            	        System.out.printf("Occupant stuck - becoming non-corporeal: t=%g, occ=%s%n", kb.getCurrentSimTime(), oa.getOcc().name);
            	    }
            	    // The blockers become non-colliding for the retry; the retry uses this filter
            	    // and the raised priority together.
            	    collisionFilter = Filters.reject(bestDir.avoidOccs);
        		}
        	    // No retry helped: the original best result is returned with a reject-all filter
        	    // and the second time slot set persistTime ahead, the slot the else branch below
        	    // copies tRaisedPriorityBegin into.
        	    InvSteerMeta newMeta = new InvSteerMeta(0.0, kb.getCurrentSimTime() + oa.getOcc().persistTime, Filters.rejectAll());
        	    return new Dir(bestDir.dir, bestDir.speed, 
        	            bestDir.priority, bestDir.squeezeFactor, bestDir.avoidOccs, bestDir.collisionFilter, newMeta);
        	} else {
        		// move slowly through occs trying to avoid, keep this priority level
        		InvSteerMeta newMeta = new InvSteerMeta(0.0, 0.0, Filters.rejectAll());
        		bestDir = new Dir(bestDir.dir, bestDir.speed, info.priority, bestDir.squeezeFactor, 
        				new OccAgent[] { fpr.avoidOcc }, bestDir.collisionFilter, newMeta);
        	}
    	} else {
    		// keep old priority level
    		InvSteerMeta newMeta = new InvSteerMeta(0.0, oldMeta.tRaisedPriorityBegin, Filters.rejectAll());
    		bestDir = new Dir(bestDir.dir, bestDir.speed, bestDir.priority, bestDir.squeezeFactor, bestDir.avoidOccs, bestDir.collisionFilter, newMeta);
    	}
    	return bestDir;
    }
    
    /**
     * Agents of the first array are added as they are; later arrays add only agents not yet
     * present, and the result also accepts whatever the previous filter accepted.
     */
    private static Predicate<OccAgent> getRaisedPriorityFilter(InvSteerMeta oldMeta, OccAgent[]... avoidOccs) {
		List<OccAgent> accepted = new ArrayList<OccAgent>();
		if (avoidOccs.length > 0) {
			accepted.addAll(Arrays.asList(avoidOccs[0]));
			for (int i = 1; i < avoidOccs.length; ++i) {
				for (OccAgent oa : avoidOccs[i]) {
					if (!accepted.contains(oa))
						accepted.add(oa);
				}
			}
		}
		return Filters.or(Filters.accept(accepted), oldMeta.raisedPriorityFilter);
    }
    
    /* 
     * util functions
     */
    
    private static double dist2d(Point3d a, Point3d b) {
    	double dx = a.x - b.x;
    	double dy = a.y - b.y;
    	return Math.sqrt(dx*dx + dy*dy);
    }

    // returns the target speed: the full speed modified by the density from nearby walls along the given direction
    private double getSpeedFromNearWalls(KB kb, OccInfo info, Vector3d dir, Senses sensory, SeekInfo seekInfo) {
    
    	// calc the current person density from walls
    	if (!seekInfo.seeking) {
    		return info.cache.maxVel;
    	} if (dir == null) {
    		dir = seekInfo.seekCurve.getTangent(0.0);	// just use seek direction if given direction is null
    	}
    	Vector2d dir2d = new Vector2d(dir.x, dir.y);
    	if (Util2D.safeNormalize(dir2d, 1e-09) == 0.0) {
    		return info.cache.maxVel;
    	}
    	
    	List nearWalls = sensory.getNearWalls(kb, info);
    	double pDensityFromWalls = InvSteerUtil.getDensityFromWalls(kb, info, info.oa.getPos(), dir2d, nearWalls);
    	if (pDensityFromWalls == 0.0) {
    		return info.cache.maxVel;
    	} else {
    		return OccAgent.getMaxVel(kb, info.oa.getOcc(), pDensityFromWalls);
    	}
    }
    
    // returns the target speed: the full speed modified by the person density along the given direction
    private double getSpeedFromDensity(KB kb, OccInfo info, Vector3d dir, Senses sensory, SeekInfo seekInfo) {
    
    	// calc the current person density
    	if (!seekInfo.seeking) {
    		// Without seeking, density is not checked and the cached speed limit is returned.
    		return info.cache.maxVel;
    	} if (dir == null) {
    		// A null direction falls back to the seek tangent at the curve start.
    		dir = seekInfo.seekCurve.getTangent(0.0);	// just use seek direction if given direction is null
    	}
    	Vector2d dir2d = new Vector2d(dir.x, dir.y);
    	// A direction with no horizontal part, such as straight up, cannot be normalized in 2D and
    	// returns the cached speed limit.
    	if (Util2D.safeNormalize(dir2d, 1e-09) == 0.0) {
    		return info.cache.maxVel;
    	}
    	
    	Collection<OccAgent> neighbors = sensory.getNearOccs( info);
    	// Each neighbor is paired with its position as read now, the input the spacing density
    	// calculation takes.
    	List<Pair<OccAgent, Point3d>> neighborPositions = new ArrayList<Pair<OccAgent, Point3d>>();
    	for (OccAgent neighbor : neighbors) {
    		neighborPositions.add(new Pair<OccAgent, Point3d>(neighbor, neighbor.getPos()));
    	}
    	
    	double pDensityFromOccs = InvSteerUtil.getDensityFromSpacing(kb, info, info.oa.getPos(), dir2d, neighborPositions).density;
    	// Zero density keeps the cached limit; otherwise the occupant's own speed-for-density rule
    	// sets the speed.
    	if (pDensityFromOccs == 0.0) {
    		return info.cache.maxVel;
    	} else {
    		return OccAgent.getMaxVel(kb, info.oa.getOcc(), pDensityFromOccs);
    	}
    }
    
    
    /* 
     * find current falling gradient for cost-based steering
     */
    
    // candDirs: default direction = 0, alternate dirs = 1..n
    private Dir getLowestCostDir(KB kb, OccInfo info, SeekInfo seekInfo, Vector3d[] candDirs, Senses sensory, IdleSeparation sep) {
    	
    	// calculate travel speed based on density if not overridden by separation
    	if (!sep.isSeparating()) {
        	// Density is measured along the current velocity when moving, else along the seek
        	// tangent, and the resulting speed replaces the cached limit that CostAccum and the
        	// components use.
        	double travelSpeed = getSpeedFromDensity(kb, info, (info.cache.currVel > 0.0) ? info.oa.getVel() : seekInfo.seekCurve.getTangent(0.0), sensory, seekInfo);
    		info = new OccInfo(
    				info.oa,
    				info.radius,
    				info.priority,
    				info.collisionFilter,
    				info.raisedPriorityFilter,
    				new OccInfo.CachedData(travelSpeed, info.cache.currVel));
    	}
    	
    	// init cost accumulation
    	CostAccum dirCost = new CostAccum(info);
    	
    	// init. movement calcs
    	Vector3d bestDir = null;
    	// Blocking occupants found by the components; only candidates broadly along the default
    	// direction receive this list, and the final Dir reports its contents.
    	ArrayList<OccAgent> bestNearbyAvoids = new ArrayList<OccAgent>(2);
    	
		// Each additional calculator is initialized once per evaluation, before any candidate is
		// scored.
		for (ICostCalc calc : d_additionalCalcs) {
			calc.init(kb, info, seekInfo, sensory);
		}
    	
    	{
        	boolean isTop = OccPriority.isLocallyHighest(info.priority);
    		// While separating, seek cost is skipped and default-constructed weights are used
    		// instead of the seek calculator's.
    		ISeekCalc seek = sep.isSeparating()? null : d_seek;
    		BehaviorWeights weights = (seek != null) ? seek.getWeights(kb, info) : new BehaviorWeights();

        	// Each component is built only when its weight is nonzero; a null component
        	// contributes nothing to any candidate.
        	AvoidOccs avoidOccs = (weights.avoidOccs != 0.0)? new AvoidOccs(kb, info, sensory, seekInfo, sep.getSepDist()) : null;
    		SeekSeparation seekSep = ((!seekInfo.seeking) || sep.isSeparating() || info.cache.currVel <= 0.0 || info.oa.getOcc().tri.terrain.isStair() || weights.seekSep == 0.0)?
    				null : new SeekSeparation(kb, info, seekInfo, sensory);
        	// The locally highest priority skips wall-following separation, as do stopped,
        	// separating and non-seeking agents.
        	SeekWallSeparation seekWallSep = (!seekInfo.seeking || sep.isSeparating() || info.cache.currVel <= 0.0 || isTop || weights.seekWallSep == 0.0)? 
        			null : new SeekWallSeparation(kb, info, seekInfo, sensory);
    		AvoidWalls avoidWalls = (weights.avoidWalls != 0.0)? new AvoidWalls(kb, info, sensory, seekInfo) : null;
    		
    		// if free to direct seek, but still separating, try resulting general move direction
        	if (candDirs[0] != null && sep.isSeparating() && sep.getMoveVec().lengthSquared() > 0.0) {
        		// insert the separation move direction as the first alternate
        		Vector3d[] newDirs = new Vector3d[candDirs.length + 1];
        		newDirs[0] = candDirs[0];
        		newDirs[1] = sep.getMoveVec();
        		Util3D.safeNormalize(newDirs[1], 1e-09);
        		for (int i = 1; i < candDirs.length; ++i) newDirs[i + 1] = candDirs[i];
        		candDirs = newDirs;
        	}
        	
        	// go with the lowest resulting cost direction
        	candLoop:
        	for (int i = 0; i < candDirs.length; ++i) {

        		// deal with wall-walking
        		Vector3d dir = candDirs[i];
        		if (dir != null) {
        			// A candidate adjusted by wall walking is kept if the adjustment changed
        			// nothing, or gave a nonzero vector that the seek calculator allows; a null
        			// candidate skips this check.
        			Vector3d wallWalk = AvoidWalls.adjustDir(kb, info.oa, sensory, dir);
        			if (wallWalk.epsilonEquals(dir, 1e-06) || (wallWalk.lengthSquared() != 0.0 && (seek == null || seek.isDirectionAllowed(kb, info.oa, candDirs[0], wallWalk))) ) {
        				dir = wallWalk;
        			} else {
        				continue;		// direction not allowed because can't (or shouldn't) walk on walls
        			}
        		}
    			
    			// init loop calcs
    			dirCost.newDir(info);
    			
    			// do seeking calcs
    			if (seek != null) {
    				// Seek cost compares the possibly adjusted direction against the default
    				// direction; the second element is a speed cap.
    				double[] seekValue = seek.getCost(kb, info, sensory, seekInfo, candDirs[0], dir);
    	    		if (KB.DEBUG_STEERING && info.oa.isSelected())
    	    			System.out.printf("\t%d: seek=%.2f : %.2f%n", i, seekValue[0], seekValue[1]);
    				// add returns false once the running total cannot beat the best, so the
    				// candidate is dropped before the remaining components run.
    				if (!dirCost.add(weights.seek * seekValue[0], seekValue[1])) continue;		
    			}
        		
    	    	// assess the cost of avoidance from seeking repulsions;
    	    	// do this now so that the occs list can be propagated afterward
            	// only recalculate if dir suggests that an old occ might be blocking
    			ArrayList<OccAgent> nearbyAvoids = null;
    	    	// A candidate with a non-negative dot against the default shares the blocker list;
    	    	// others pass null.
    	    	if (candDirs[0] != null && dir != null && dir.dot(candDirs[0]) >= 0.0) {
    	    		nearbyAvoids = bestNearbyAvoids;	// dir broadly similar to seek dir, use old occs
    	    	}
    	    	
    	    	// add seeking separation calcs
    	    	if (seekSep != null) {
    	    		double[] seekSepValue = seekSep.getCost(kb, info, sensory, seekInfo, dir, nearbyAvoids);
    				if (!dirCost.add(weights.seekSep, seekSepValue)) continue;
    			}

    	    	// add seeking repulsion calcs
    	    	if (seekWallSep != null) {
    	    		double[] seekWallSepValue = seekWallSep.getCost(kb, info, sensory, seekInfo, dir);
    	    		if (!dirCost.add(weights.seekWallSep, seekWallSepValue)) continue;
    	    	}
    				
    	    	if (sep.isSeparating()) {
        	    	// within separation radius: use separation direction
    	    		double[] sepValue = sep.getCost(kb, info, sensory, seekInfo, dir);
    	    		if (KB.DEBUG_STEERING && info.oa.isSelected()) {
    	    			System.out.printf("\t%d: separation=%.2f : %.2f%n", i, sepValue[0], sepValue[1]);
    	    		}
    				// Separation cost is not weighted.
    				if (!dirCost.add(1.0, sepValue)) continue;
    			}
        		
    	        // Wall avoidance is skipped only for a non-null default direction at index 0; a
    	        // null default is still scored.
    	        if (avoidWalls != null && (i != 0 || dir == null)) {	// skip for the non-null default direction
    	        	double[] avoidWallsValue = avoidWalls.getCost(kb, info, sensory, seekInfo, sep.isSeparating(), dir);
    	        	if (KB.DEBUG_STEERING && info.oa.isSelected()) {
    	    			System.out.printf("\t%d: avoid-walls=%.2f : %.2f%n", i, avoidWallsValue[0], avoidWallsValue[1]);
    	    		}
    	        	if (!dirCost.add(weights.avoidWalls, avoidWallsValue)) continue;
    	        	// A wall cost of 1 or more discards the candidate even when the total would
    	        	// otherwise win.
    	        	if (avoidWallsValue[0] >= 1.0) continue;		// avoid walls forces invalid direction
    	        }

    	        if (avoidOccs != null) {
    				double[] avoidOccsValue = avoidOccs.getCost(kb, info, sensory, seekInfo, dir, !sep.isSeparating(), sep.getSepDist(), nearbyAvoids);
    				if (KB.DEBUG_STEERING && info.oa.isSelected()) {
	    	    		System.out.printf("\t%d: avoid-occs=%.2f : %.2f%n", i, avoidOccsValue[0], avoidOccsValue[1]);
	    	    	}
    				if (!dirCost.add(weights.avoidOccs, avoidOccsValue)) continue;		
    			}
    	        
    			for (ICostCalc calc : d_additionalCalcs) {
    				double[] calcValue = calc.getCost(kb, info.oa, sensory, seekInfo, dir);
    				if (KB.DEBUG_STEERING && info.oa.isSelected())
    					System.out.printf("\t%d: %s=%.2f : %.2f%n", i, calc.getClass().getSimpleName(), calcValue[0], calcValue[1]);
    				// The labeled continue is needed because a plain continue would only move to
    				// the next calculator.
    				if (!dirCost.add(1.0, calcValue)) continue candLoop;
    			}
    			
        		// The candidate becomes the best; a null candidate can be recorded, which is
        		// replaced by the zero vector after the loop.
        		dirCost.record();
        		bestDir = dir;
        		
        		// don't search further for a better cost if already below trivial cost
        		if (dirCost.dirCost <= LOWCOST_THRESHHOLD) break;
        	}
    	}
		if (bestDir == null) {
			bestDir = new Vector3d(0.0, 0.0, 0.0);
		}
		
		// Squeezing uses the occupant's minimum squeeze factor; otherwise the factor is 1.
		double squeezeFactor = (shouldSqueeze(kb, info, sensory, seekInfo, candDirs[0], sep, bestNearbyAvoids)) ?
				info.oa.getOcc().minSqueezeFactor : 1.0;
		// When separation left the agent stopped or not moving forward, the separating occupants
		// are added as blockers, skipping duplicates.
		if (sep.isSeparating() && candDirs[0] != null && (theUtil.le0(bestDir.dot(candDirs[0]), 1e-09) || dirCost.bestTravelSpeed == 0.0)) {
			// probably received the default zero vel direction while seeking, pass on possible occs that caused the 0 pref eval
			for (OccAgent oa : sep.getInfluencingOccs()) {
				if (!bestNearbyAvoids.contains(oa)) {
					bestNearbyAvoids.add(oa);
				}
			}
		}
		// Meta is left null; the outer routine attaches it.
		Dir dir = new Dir(bestDir, dirCost.bestTravelSpeed, info.priority, squeezeFactor, 
				bestNearbyAvoids.toArray(new OccAgent[bestNearbyAvoids.size()]), info.collisionFilter, null);
    	
    	return dir;
    }
    
    /**
     * Checks run in order: top priority squeezes, then any occupant that InvSteerUtil.compare
     * ranks positive, then the flow rules below.
     */
    private static boolean shouldSqueeze(KB kb, OccInfo info, Senses sensory, SeekInfo seekInfo, Vector3d goDir, IdleSeparation sep, List<OccAgent> bestNearbyAvoids) {
    	
    	if (OccPriority.isLocallyHighest(info.priority)) {
    		return true;	// always want to pass if at the top of popularity contest
    	}

    	for (List<OccAgent> occList : new List[] { sep.getInfluencingOccs(), bestNearbyAvoids }) {
        	for (OccAgent oa : occList) {
        		int prioOrder = InvSteerUtil.compare(kb, info, oa);
    			if (prioOrder > 0) {
        			return true;
        		}
        	}
    	}

    	// When seeking, do not squeeze past an active same-priority agent that is not counterflowing;
    	// otherwise squeeze if there are any nearby agents.
        if (!info.oa.isWaiting() && seekInfo.seeking && goDir != null) {
        	// Counts every listed occupant, including waiting ones and any listed in both lists,
        	// so a list holding only waiting agents still allows squeezing.
        	int numAgents = 0;
        	for (List<OccAgent> occList : new List[] { sep.getInfluencingOccs(), bestNearbyAvoids }) {
        		numAgents += occList.size();
        		for (OccAgent oa : occList) {
        			if (oa.isWaiting()) {
        				continue;	// ignore waiting agents
        			}
        			if (InvSteerUtil.compare(kb, info, oa) != 0 || isCounterflowing(info, goDir, oa)) {
        				continue;	// ignore other priorities and counterflow
        			}
        			return false;	// active, same-priority agent blocking the way - do not squeeze
        		}
        	}
        	return (numAgents != 0);
        } else {
        	// Not seeking, waiting or without a default direction: squeeze if any listed occupant
        	// is active.
        	for (List<OccAgent> occList : new List[] { sep.getInfluencingOccs(), bestNearbyAvoids }) {
        		for (OccAgent oa : occList) {
        			if (oa.isWaiting()) {
        				continue;	// ignore waiting agents
        			}
    				return true;
        		}
        	}
        	return false;
        }
    }
    
    private static boolean isCounterflowing(OccInfo info, Vector3d goDir, OccAgent other) {
    	// Uses the other agent's seek tangent, not its velocity.
    	Vector3d otherGoDir = other.getSeekCurve().getTangent(0.0);
    	Util3D.safeNormalize(otherGoDir, 1e-06);
    	// Counterflow includes perpendicular motion: goDir (1,0,0) against (0,1,0) gives dot 0,
    	// which counts.
    	return theUtil.le0(goDir.dot(otherGoDir), 1e-06);
    }
    
    private static boolean arePenetrating(OccAgent a, OccAgent b) {
    	double sepRad = a.getRadius() + b.getRadius();
    	return theUtil.lt((a.getPos().distanceSquared(b.getPos())), sepRad * sepRad, 1e-06);
    }
    
    //***************************************************************************************
    // debug functions

    @SuppressWarnings("unused")
	private static String toString(double[] arr) {
		String s = "";
		for (double d : arr) {
			s += Math.round(d * 180.0 / Math.PI) + " ";
		}
		return s;
    }
    
    //***************************************************************************************
    // private return types
    
    private static class CostAccum {
    	/**
    	 * The best cost starts at Double.MAX_VALUE, so the first candidate that completes every
    	 * component is always recorded.
    	 */
    	public double dirCost;					// cost of current direction being evaluated
    	public double bestCost = Double.MAX_VALUE;		// cost of best direction found thus far
    	public double dirTravelSpeed;			// speed resulting from current direction being evaluated
    	public double bestTravelSpeed;			// speed resulting from best direction found thus far
    	
    	public CostAccum(OccInfo info) {
    		// Starting at the speed limit makes an equal-cost candidate win only if it is faster
    		// than that limit.
    		bestTravelSpeed = info.cache.maxVel;
    	}
    	
    	public void newDir(OccInfo info) {
        	dirCost = 0.0;
        	// Each candidate starts at the current speed limit and can only be lowered by
        	// component caps.
        	dirTravelSpeed = info.cache.maxVel;
    	}
    	
    	/**
    	 * Sums the cost and keeps the lowest speed cap, then compares with the best: best 0.4 at
    	 * speed 1.0, a candidate at 0.4 and 1.2 continues, at 0.4 and 0.9 it stops.
    	 */
    	public boolean add(double cost, double maxSpeed) {
    		dirCost += cost;
    		if (maxSpeed < dirTravelSpeed) {
    			dirTravelSpeed = maxSpeed;
    		}
    		// Costs within 1e-6 count as equal, and speed breaks the tie.
    		if (theUtil.eq(dirCost, bestCost, 1e-06)) {
    			return (dirTravelSpeed > bestTravelSpeed);	// prefer faster direction if equivalent cost
    		} else {
    			return (dirCost < bestCost);
    		}
    	}

    	public boolean add(double weight, double[] componentResult) {
    		return add(weight * componentResult[0], componentResult[1]);
    	}
    	
    	public void record() {
    		bestCost = dirCost;
    		bestTravelSpeed = dirTravelSpeed;
    	}
    }
    
    /**
     * Immutable result of an evaluation; the inner search leaves meta null and the outer routine
     * supplies it.
     */
    private static class Dir {
    	public final Vector3d dir;
    	public final double speed;
    	public final double priority;
    	public final OccAgent[] avoidOccs;
    	public final double squeezeFactor;
    	public final InvSteerMeta meta;
    	public final Predicate<OccAgent> collisionFilter;
    	
    	public Dir(Vector3d dir, double speed, double priority, double squeezeFactor, OccAgent[] avoidOccs, Predicate<OccAgent> collisionFilter, InvSteerMeta meta) {
    		this.dir = dir;
    		this.speed = speed;
    		this.priority = priority;
    		this.avoidOccs = avoidOccs;
    		this.squeezeFactor = squeezeFactor;
    		this.collisionFilter = collisionFilter;
    		this.meta = meta;
    	}
    }
}
